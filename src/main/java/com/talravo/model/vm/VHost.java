/*
 * Record of one physical host: identity, vendor, model, management address, status, memory and CPU
 * capacity and usage, and three text histories of recent usage. Some fields are public and so
 * reachable directly, others only through accessors.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHost extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Status values; status itself is a String, so these are stored by name.
	 */
	public enum hostStatus {
		green, viosnotfound
	}

	public String name;
	public String vendor;
	public String vmType;
	public String model;
	public String mgmtIp;
	public String status;
	public Date updateTime;
	public Long vcElementId;
	public Long mgmtProviderId;
	public Long memory;
	public Long memoryUsed;
	/**
	 * Primitive floats default to 0, so an unset CPU count reads as 0 rather than null, unlike the
	 * Long memory fields.
	 */
	public float cpuNum;
	public float cpuUsed;
	private String instId;
	private String displayName;
	/**
	 * Text lists such as StringTools.getRecentTenValues builds: adding 11 to "1,2,...,10" drops
	 * the oldest and gives "2,3,...,11".
	 */
	private String recentTopTenCpuUsed;
	private String recentTopTenMemUsed;
	private String recentTopTenStgUsed;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setMemoryUsed(Long memoryUsed) {
		this.memoryUsed = memoryUsed;
	}

	public void setCpuUsed(float cpuUsed) {
		this.cpuUsed = cpuUsed;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getRecentTopTenCpuUsed() {
		return recentTopTenCpuUsed;
	}

	public void setRecentTopTenCpuUsed(String recentTopTenCpuUsed) {
		this.recentTopTenCpuUsed = recentTopTenCpuUsed;
	}

	public String getRecentTopTenMemUsed() {
		return recentTopTenMemUsed;
	}

	public void setRecentTopTenMemUsed(String recentTopTenMemUsed) {
		this.recentTopTenMemUsed = recentTopTenMemUsed;
	}

	public String getRecentTopTenStgUsed() {
		return recentTopTenStgUsed;
	}

	public void setRecentTopTenStgUsed(String recentTopTenStgUsed) {
		this.recentTopTenStgUsed = recentTopTenStgUsed;
	}
}
