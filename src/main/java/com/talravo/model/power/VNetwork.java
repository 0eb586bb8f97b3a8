/*
 * A VLAN on a host's virtual switch: host id, VLAN id, tag flag, name, switch name and update
 * time, all set-only.
 */
package com.talravo.model.power;

import com.talravo.commons.entity.BaseEntity;
import java.util.Date;

public class VNetwork extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private Long hostId;
	private Integer vlanId;
	private Date updateTime;
	/**
	 * The tag flag is an Integer, not a Boolean; this class gives its values no meaning.
	 */
	private Integer isTagged;
	private String name;
	private String vswitch;

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	public void setVlanId(Integer vlanId) {
		this.vlanId = vlanId;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setIsTagged(Integer isTagged) {
		this.isTagged = isTagged;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVswitch(String vswitch) {
		this.vswitch = vswitch;
	}
}
