/*
 * One virtual adapter of a machine: name, type, slot, VLAN ids and three flags. It is Serializable
 * itself rather than a BaseEntity, so it has no element id.
 */
package com.talravo.model.vm;

import java.io.Serializable;

public class VAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The type field is a String, so Type.eth must be stored as its name.
	 */
	public enum Type {
		eth
	}

	private String name;
	private String type;
	private String slotNum;
	/**
	 * Boolean objects: null is a third state besides true and false.
	 */
	private Boolean is_ieee;
	private String portVlanId;
	private String additionalVlanIds;
	private Boolean isTrunk;
	private Boolean isRequired;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSlotNum(String slotNum) {
		this.slotNum = slotNum;
	}

	public void setIs_ieee(Boolean is_ieee) {
		this.is_ieee = is_ieee;
	}

	public void setPortVlanId(String portVlanId) {
		this.portVlanId = portVlanId;
	}

	public void setAdditionalVlanIds(String additionalVlanIds) {
		this.additionalVlanIds = additionalVlanIds;
	}

	public void setIsTrunk(Boolean isTrunk) {
		this.isTrunk = isTrunk;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}
}
