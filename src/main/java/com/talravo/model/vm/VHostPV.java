/*
 * Records one VHostPV of a host, linked by hostElementId; the collection test expects one record
 * for each line of lspv on vios1.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostPV extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Public and without a setter, unlike the other fields, so callers assign name directly.
	 */
	public String name;
	private String instId;
	private String state;
	private String vg;
	private Boolean free;
	private Long capacity;
	private Long hostElementId;
	private Date updateTime;

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setVg(String vg) {
		this.vg = vg;
	}

	public void setFree(Boolean free) {
		this.free = free;
	}

	public Long getCapacity() {
		return capacity;
	}

	public void setCapacity(Long capacity) {
		this.capacity = capacity;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
