/*
 * Public-field record of one vFC adapter of a host, holding local and remote partition and slot
 * fields, the port WWN and the vfchost name.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostVirtualHBA extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String name;
	public Integer slotNum;
	public Long hostElementId;
	public String lparName;
	public Integer lparId;
	public String state;
	public Boolean required;
	public String type;
	public Integer remoteLparId;
	public String remoteLparName;
	public Integer remoteSlotNum;
	public String portWwn;
	public String vfchost;
	public Date updateTime;
}
