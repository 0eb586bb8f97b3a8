package com.talravo.commons.service;

/**
 * What an agent's heartbeat (TalravoThreadContext) needs from the agent.
 */
public interface IAgentService<T> {
	/** Marks the agent record with this agent's hypervisor type. */
	T setAgentType(T agent);

	/** Saves the state of the agent's provider record and remembers its id (Config). */
	void updateProvider(String agentId);
}
