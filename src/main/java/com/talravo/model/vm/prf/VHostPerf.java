/*
 * One performance sample of a host at sampleTime, with CPU, memory and storage use as Integer and
 * disk and network totals as Long. The monitor test expects one new row for each
 * collectPerformance call.
 */
package com.talravo.model.vm.prf;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostPerf extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * cpuUsed and cpuUseage are public and also have setters, so they can be written either way.
	 */
	public Integer cpuUsed;
	public Integer cpuUseage;
	private Long hostElementId;
	private Date sampleTime;
	private Integer memoryUsed;
	private Integer memoryUseage;
	private Integer storageUseage;
	/**
	 * The KB fields are Long, unlike the Integer use figures above.
	 */
	private Long diskReadKB;
	private Long netReceiveKB;
	private Long netTransferKB;

	public void setCpuUsed(Integer cpuUsed) {
		this.cpuUsed = cpuUsed;
	}

	public Integer getCpuUseage() {
		return cpuUseage;
	}

	public void setCpuUseage(Integer cpuUseage) {
		this.cpuUseage = cpuUseage;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public void setMemoryUsed(Integer memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public Integer getMemoryUseage() {
		return memoryUseage;
	}

	public void setMemoryUseage(Integer memoryUseage) {
		this.memoryUseage = memoryUseage;
	}

	public Integer getStorageUseage() {
		return storageUseage;
	}

	public void setDiskReadKB(Long diskReadKB) {
		this.diskReadKB = diskReadKB;
	}

	public Long getNetReceiveKB() {
		return netReceiveKB;
	}

	public void setNetReceiveKB(Long netReceiveKB) {
		this.netReceiveKB = netReceiveKB;
	}

	public Long getNetTransferKB() {
		return netTransferKB;
	}

	public void setNetTransferKB(Long netTransferKB) {
		this.netTransferKB = netTransferKB;
	}
}
