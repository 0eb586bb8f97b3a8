package com.talravo.commons.service;

import com.talravo.commons.ContextFactory;
import com.talravo.commons.utils.ConfigUtil;
import com.talravo.model.config.Agent;
import com.talravo.server.service.ServerBaseService;
import com.talravo.server.service.remote.IGeneralService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The agent's heartbeat, run every heat_interval seconds: saves the agent
 * record and keeps this agent's provider record up to date, both through
 * the bean "agentService".
 */
public class TalravoThreadContext implements Runnable {
	private static final Log log = LogFactory.getLog(TalravoThreadContext.class);

	/**
	 * Kept across runs: each beat replaces it with the saved record, so the next beat sends the
	 * record returned by the previous save.
	 */
	private Agent agent = new Agent();

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		try {
			IAgentService<Agent> agentService = (IAgentService<Agent>) ContextFactory.getInstance().getBean("agentService");
			// The bean must also be a ServerBaseService; otherwise the cast throws and the beat is
			// only logged.
			IGeneralService generalService = ((ServerBaseService) agentService).getGeneralService();
			String agentId = ConfigUtil.getAgentId();
			agent.setAgentId(agentId);
			agent.setHeartbeatTime(new java.util.Date());
			agent = generalService.saveOrUpdate(agentService.setAgentType(agent));
			// Runs only after the agent save succeeds. A failure in either step skips just the
			// rest of this beat.
			agentService.updateProvider(agentId);
		} catch (Exception e) {
			// never throw: the executor would stop the heartbeat
			log.warn("heartbeat failed: " + e);
		}
	}
}
