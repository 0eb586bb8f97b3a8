/*
 * Heartbeat record of one agent: its uuid text, hypervisor type and time of the last heartbeat,
 * with the Long element id from BaseEntity; all three fields are set-only.
 */
package com.talravo.model.config;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.HypervisorType;

import java.util.Date;

public class Agent extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private HypervisorType agentType;
	private String agentId;
	private Date heartbeatTime;

	public void setAgentType(HypervisorType agentType) {
		this.agentType = agentType;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setHeartbeatTime(Date heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}
}
