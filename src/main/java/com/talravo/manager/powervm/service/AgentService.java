/*
 * Ties this agent to a Provider record: setAgentType stamps an agent with HypervisorType.powervm,
 * and updateProvider finds or creates the Provider for the host in config.properties, marks it
 * active with that device type, saves it and stores the saved element id as the provider id in
 * Config.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.FactoryBuilder;
import com.talravo.commons.service.IAgentService;
import com.talravo.commons.session.Config;
import com.talravo.model.config.Agent;
import com.talravo.model.config.Provider;
import com.talravo.model.type.HypervisorType;
import com.talravo.server.service.TalravoAgentService;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class AgentService extends TalravoAgentService implements IAgentService<Agent> {
	Logger log=Logger.getLogger( AgentService.class);
	public Agent setAgentType(Agent agent) {
		agent.setAgentType(HypervisorType.powervm);
		return agent;
	}
	public void updateProvider(String agentId){
		String host=FactoryBuilder.getParam("config.properties", "powervm_hmc_host");
		String port=FactoryBuilder.getParam("config.properties", "powervm_hmc_port");
		// The lookup matches both agentId and host, so a changed configured host creates a new
		// Provider instead of updating the old one.
		Provider p = getGeneralService().findByProperty(Provider.class, "agentId",agentId,"host",host);
		if(p==null){
			p=new Provider();
			p.setHost(host);
			p.setAgentId(agentId);
		}
		p.setPort(Integer.parseInt(port));
		p.setStatus("avtive");
		p.setActive(true);
		p.setDeviceType(HypervisorType.powervm.name());
		p= getGeneralService().saveOrUpdate(p);
		Config.getConfig().setProviderId(p.getElementId());
	}
}
