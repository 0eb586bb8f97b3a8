/*
 * Public-field record of a host's switch: its name, the owning hostElementId and the vlanIds text.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostSwitch extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String name;
	public Long hostElementId;
	public String vlanIds;
	public Date updateTime;
}
