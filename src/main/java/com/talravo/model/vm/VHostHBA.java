/*
 * Holds the stored description of one VHostHBA port of a managed system, linked to its host by
 * hostElementId. Values only go in through setters, since the class has no getters. The collection
 * test expects one record for each line that lsnports prints on vios1.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostHBA extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private Long hostElementId;
	private String name;
	private Date updateTime;
	private String physloc;
	private String fabric;
	private String tports;
	private String aports;
	private String swwpns;
	private String awwpns;

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setPhysloc(String physloc) {
		this.physloc = physloc;
	}

	public void setFabric(String fabric) {
		this.fabric = fabric;
	}

	public void setTports(String tports) {
		this.tports = tports;
	}

	public void setAports(String aports) {
		this.aports = aports;
	}

	public void setSwwpns(String swwpns) {
		this.swwpns = swwpns;
	}

	public void setAwwpns(String awwpns) {
		this.awwpns = awwpns;
	}
}
