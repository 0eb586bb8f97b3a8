/*
 * Public-field record of one VHostVG on a host, with sizes as Long; getters exist for name and
 * ppSize only.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostVG extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String name;
	public String instId;
	public String vgState;
	public Long ppSize;
	public Long capacity;
	public Long freeSpace;
	public Long hostElementId;
	public Date updateTime;

	public String getName() {
		return name;
	}

	public Long getPpSize() {
		return ppSize;
	}
}
