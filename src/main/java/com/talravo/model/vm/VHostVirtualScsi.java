/*
 * Public-field record of one virtual adapter of a host; one class holds both vSCSI and vFC server
 * adapters, told apart by the type string.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VHostVirtualScsi extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public enum Type {
		scsi, fc
	}

	public String name;
	public Integer slotNum;
	public Long hostElementId;
	public String lparName;
	public Integer lparId;
	public Long vmElementId;
	public String state;
	public Boolean required;
	public String adapterType;
	public String type;
	public Integer remoteLparId;
	public String remoteLparName;
	public Integer remoteSlotNum;
	public String vhost;
	public Date updateTime;
}
