/*
 * Profile of one machine on a host: minimum, desired and maximum processor units, processor counts
 * and memory, plus virtual slot count, sharing, memory and processor modes, environment and
 * hptRatio. Every field is set-only here, and nothing checks that min ≤ desired ≤ max.
 */
package com.talravo.model.power;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VMProf extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Two Long ids tie the profile to its host and to its machine; neither is checked against any
	 * record here.
	 */
	private Long hostElementId;
	private Long vmElementId;
	private String vmType;
	private String instId;
	private Date updateDate;
	/**
	 * Processor units are Float, so fractional values such as 0.5 are kept, while processor counts
	 * are Integer.
	 */
	private Float desired_proc_units;
	/**
	 * Memory amounts are Long objects, each null until set, so a missing value stays distinct from
	 * 0.
	 */
	private Long desiredMem;
	private Integer desired_procs;
	private String lparEnv;
	private Float max_proc_units;
	private Integer max_procs;
	private Long maxMem;
	private Integer max_virtual_slots;
	private Long minMem;
	private Float minProcUnits;
	private Integer min_procs;
	private String sharing_mode;
	private String memMode;
	private String procMode;
	/**
	 * Kept as the given text; no ratio is parsed here.
	 */
	private String hptRatio;

	public void setName(String name) {
		this.name = name;
	}

	public void setHostElementId(Long hostElementId) {
		this.hostElementId = hostElementId;
	}

	public void setVmElementId(Long vmElementId) {
		this.vmElementId = vmElementId;
	}

	public void setVmType(String vmType) {
		this.vmType = vmType;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setDesired_proc_units(Float desired_proc_units) {
		this.desired_proc_units = desired_proc_units;
	}

	public void setDesiredMem(Long desiredMem) {
		this.desiredMem = desiredMem;
	}

	public void setDesired_procs(Integer desired_procs) {
		this.desired_procs = desired_procs;
	}

	public void setLparEnv(String lparEnv) {
		this.lparEnv = lparEnv;
	}

	public void setMax_proc_units(Float max_proc_units) {
		this.max_proc_units = max_proc_units;
	}

	public void setMax_procs(Integer max_procs) {
		this.max_procs = max_procs;
	}

	public void setMaxMem(Long maxMem) {
		this.maxMem = maxMem;
	}

	public void setMax_virtual_slots(Integer max_virtual_slots) {
		this.max_virtual_slots = max_virtual_slots;
	}

	public void setMinMem(Long minMem) {
		this.minMem = minMem;
	}

	public void setMinProcUnits(Float minProcUnits) {
		this.minProcUnits = minProcUnits;
	}

	public void setMin_procs(Integer min_procs) {
		this.min_procs = min_procs;
	}

	public void setSharing_mode(String sharing_mode) {
		this.sharing_mode = sharing_mode;
	}

	public void setMemMode(String memMode) {
		this.memMode = memMode;
	}

	public void setProcMode(String procMode) {
		this.procMode = procMode;
	}

	public void setHptRatio(String hptRatio) {
		this.hptRatio = hptRatio;
	}
}
