/*
 * Records which backing device is mapped, under the vtd name, to the partition lparId on the host
 * with hostElementId; only backingDevice and lparId can be read back.
 */
package com.talravo.model.power;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VMPowerDevMap extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String backingDevice;
	/**
	 * A String, so ids compare as text: "10" and "010" differ.
	 */
	private String lparId;
	private Long hostElementId;
	private String name;
	private Date updateTime;
	private String vtd;

	public String getBackingDevice() {
		return backingDevice;
	}

	public void setBackingDevice(String backingDevice) {
		this.backingDevice = backingDevice;
	}

	public String getLparId() {
		return lparId;
	}

	public void setLparId(String lparId) {
		this.lparId = lparId;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setVtd(String vtd) {
		this.vtd = vtd;
	}
}
