/*
 * One performance sample of a VM, linked by vmElementId, taken at sampleTime over an interval of
 * intervalLen. The monitor test expects exactly one new row for lpar01 per collectPerformance
 * call.
 */
package com.talravo.model.vm.prf;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VMachinePerf extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Element id of the VMachine the sample belongs to.
	 */
	private Long vmElementId;
	private Date sampleTime;
	/**
	 * Integer length of the sampling interval; this class fixes no unit for it.
	 */
	private Integer intervalLen;
	private Integer cpuUsed;
	private Integer cpuUseage;
	private Integer memoryUsed;
	private Integer memoryUseage;
	/**
	 * Network totals are Long, while the use figures are Integer.
	 */
	private Long netReceiveKB;
	private Long netTransferKB;

	public void setVmElementId(Long vmElementId) {
		this.vmElementId = vmElementId;
	}

	public void setSampleTime(Date sampleTime) {
		this.sampleTime = sampleTime;
	}

	public void setIntervalLen(Integer intervalLen) {
		this.intervalLen = intervalLen;
	}

	public void setCpuUsed(Integer cpuUsed) {
		this.cpuUsed = cpuUsed;
	}

	public Integer getCpuUseage() {
		return cpuUseage;
	}

	public void setCpuUseage(Integer cpuUseage) {
		this.cpuUseage = cpuUseage;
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
