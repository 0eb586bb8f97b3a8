/*
 * Describes one VHostLV of a host for storage, linked to the host by hostElementId and to a second
 * parent by vGId. Setters fill every field, but only lps, pps and ppSize can be read back through
 * getters.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostLV extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String instId;
	private String type;
	private String lvState;
	/**
	 * Kept as text rather than as a number, so whatever count string the source gives is stored
	 * unparsed.
	 */
	private String lps;
	private String pps;
	private Long ppSize;
	private Long capacity;
	private Boolean free;
	private String mountPoint;
	private String pvs;
	private Long vGId;
	private Long hostElementId;
	private Date updateTime;

	public void setName(String name) {
		this.name = name;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLvState(String lvState) {
		this.lvState = lvState;
	}

	public String getLps() {
		return lps;
	}

	public void setLps(String lps) {
		this.lps = lps;
	}

	public String getPps() {
		return pps;
	}

	public void setPps(String pps) {
		this.pps = pps;
	}

	public Long getPpSize() {
		return ppSize;
	}

	public void setPpSize(Long ppSize) {
		this.ppSize = ppSize;
	}

	public void setCapacity(Long capacity) {
		this.capacity = capacity;
	}

	public void setFree(Boolean free) {
		this.free = free;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public void setPvs(String pvs) {
		this.pvs = pvs;
	}

	/**
	 * The method name keeps the field's exact case, vGId, instead of the usual setVGId.
	 */
	public void setvGId(Long vGId) {
		this.vGId = vGId;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
