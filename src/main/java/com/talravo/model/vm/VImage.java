/*
 * Stores one VImage of a provider, found in the tests by name and providerId. Fields go in through
 * setters, and only name has a getter.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VImage extends BaseEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared constants only: status is a plain String and does not use this type, and the tests
	 * expect an empty status for a collected image.
	 */
	public enum Status {
		FIALED, SAVING
	}

	private String name;
	private String displayName;
	private String host;
	private String location;
	private String osLevel;
	private String osName;
	private Long providerId;
	private String status;
	/**
	 * Each configuration run rewrites this value, which the job test uses to tell that a fresh run
	 * has happened.
	 */
	private Date updateDate;
	private String vmType;
	private String vmuuid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setOsLevel(String osLevel) {
		this.osLevel = osLevel;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setVmType(String vmType) {
		this.vmType = vmType;
	}

	public void setVmuuid(String vmuuid) {
		this.vmuuid = vmuuid;
	}
}
