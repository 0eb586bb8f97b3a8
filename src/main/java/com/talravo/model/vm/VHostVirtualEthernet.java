/*
 * Public-field record of one virtual ethernet adapter of a host, one per lshwres eth line in the
 * tests.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostVirtualEthernet extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public String name;
	public String macAddress;
	public Long hostElementId;
	public String vmName;
	public Integer vmId;
	public Long vmElementId;
	public Integer slotNum;
	public Integer ieeeVirtuaLEth;
	public Integer portVlanId;
	public String vswitch;
	/**
	 * Element id of the host's own switch record.
	 */
	public Long vswitchId;
	public Integer trunkPriority;
	public Boolean required;
	public Date updateTime;
}
