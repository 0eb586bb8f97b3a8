/*
 * Stores one physical I/O slot entry of a managed system, with its location, bus, DRC and
 * partition fields, linked to the host by hostElementId. The collection test expects one record
 * for each line that lshwres -r io --rsubtype slot prints.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostPhysicalSlot extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Its one constant, eth, is separate from slotType, which is a free String and may hold any
	 * text.
	 */
	public enum SlotType {
		eth
	}

	/**
	 * Public, yet also given a setter below.
	 */
	public String description;
	private Long hostElementId;
	private String name;
	private String physLoc;
	private String busId;
	private String drcName;
	private String drcIndex;
	private String lparId;
	private String lparName;
	private String slotIoPoolId;
	private String slotType;
	private Date updateTime;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhysLoc(String physLoc) {
		this.physLoc = physLoc;
	}

	public void setBusId(String busId) {
		this.busId = busId;
	}

	public void setDrcName(String drcName) {
		this.drcName = drcName;
	}

	public void setDrcIndex(String drcIndex) {
		this.drcIndex = drcIndex;
	}

	public void setLparId(String lparId) {
		this.lparId = lparId;
	}

	public void setLparName(String lparName) {
		this.lparName = lparName;
	}

	public void setSlotIoPoolId(String slotIoPoolId) {
		this.slotIoPoolId = slotIoPoolId;
	}

	public void setSlotType(String slotType) {
		this.slotType = slotType;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
