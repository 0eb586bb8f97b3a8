/*
 * Stores the management console of a provider, found by providerId or serverUrl. The collection
 * tests expect a successful configuration run to fill serverName and version from the console, and
 * to set isActive back to true after it was false.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VmCenter extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String serverUrl;
	private String vmType;
	private Long providerId;
	private Integer port;
	private String apiType;
	private Date updateTime;
	private String version;
	private String serverName;
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	private Boolean isActive;

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setVmType(String vmType) {
		this.vmType = vmType;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}
}
