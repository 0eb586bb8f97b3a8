package com.talravo.model.config;

import com.talravo.commons.entity.BaseEntity;
import com.talravo.model.type.HypervisorType;

public class Agent extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private HypervisorType agentType;

	public void setAgentType(HypervisorType agentType) {
		this.agentType = agentType;
	}
}
