/*
 * Spring bean "providerService" that makes the inherited general service public and fetches a
 * Provider by id through it.
 */
package com.talravo.manager.powervm.service;

import com.talravo.model.config.Provider;
import com.talravo.server.service.ServerBaseService;
import com.talravo.server.service.remote.IGeneralService;

import org.springframework.stereotype.Service;

@Service("providerService")
public class ProviderService extends ServerBaseService {
	public IGeneralService getIGeneralService() {
		return getGeneralService();
	}
	public Provider getProvider(Long id){
		return this.getIGeneralService().findById(Provider.class, id);
	}
}
