/*
 * Holds one partition or VM of a host as collected, linked by hostElementId and vcElementId. The
 * first group of fields is public and is often read or written directly, for example powerStatus
 * by ServerBaseService.collectVStatus. The rest are private and are reached through setters and
 * the few getters.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VMachine extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String name;
	/**
	 * HMC state text, e.g. Not Activated for a partition that was never started.
	 */
	public String status;
	/**
	 * Text such as poweredOn or poweredOff; collectVStatus writes the PowerStatus name here and
	 * saves only when it differs.
	 */
	public String powerStatus;
	public String haStatus;
	public String ipAddress;
	public String instId;
	public String osType;
	public String vmType;
	public String fullPathName;
	public Boolean isTemplate;
	public Date updateTime;
	public Long vcElementId;
	public Long hostElementId;
	public Integer cpuNum;
	/**
	 * Processor units as a Float, compared in the tests with curr_proc_units such as 0.2.
	 */
	public Float cpuUnit;
	/**
	 * Memory amount that the tests compare with the HMC's curr_mem as an integer.
	 */
	public Integer memory;
	private String uuid;
	private String hostName;
	private String displayName;
	private Long mgmtProviderId;
	private String refcode;
	private Date bootTime;
	private Date suspendTime;
	private String recentTenCpuUsed;
	private String recentTenMemUsed;

	public String getName() {
		return name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHaStatus() {
		return haStatus;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getInstId() {
		return instId;
	}

	public void setVmType(String vmType) {
		this.vmType = vmType;
	}

	public Long getHostElementId() {
		return hostElementId;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getHostName() {
		return hostName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setMgmtProviderId(Long mgmtProviderId) {
		this.mgmtProviderId = mgmtProviderId;
	}

	public void setRefcode(String refcode) {
		this.refcode = refcode;
	}

	public void setBootTime(Date bootTime) {
		this.bootTime = bootTime;
	}

	public void setSuspendTime(Date suspendTime) {
		this.suspendTime = suspendTime;
	}

	public String getRecentTenCpuUsed() {
		return recentTenCpuUsed;
	}

	public void setRecentTenCpuUsed(String recentTenCpuUsed) {
		this.recentTenCpuUsed = recentTenCpuUsed;
	}

	public String getRecentTenMemUsed() {
		return recentTenMemUsed;
	}

	public void setRecentTenMemUsed(String recentTenMemUsed) {
		this.recentTenMemUsed = recentTenMemUsed;
	}
}
