/*
 * Base for job services that keep the current Provider and ProviderJob in ThreadLocals. This lets
 * one service bean serve several scheduler threads, each with its own provider.
 */
package com.talravo.manager.powervm.job;

import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.server.service.ServerBaseService;

public abstract class BaseService extends ServerBaseService {
	protected ThreadLocal<Provider> provider=new ThreadLocal<Provider>();
	protected ThreadLocal<ProviderJob> pJob=new ThreadLocal<ProviderJob>();
	public void setProvider(Provider provider){
		// The parameter shadows the field, so the method reloads the provider by id and stores the
		// stored copy, not the argument.
		provider=this.getGeneralService().findById(Provider.class, provider.getElementId());
		this.provider.set(provider);
	}
	public void setProviderJob(ProviderJob providerJob){
		this.pJob.set(providerJob);
	}
	
	/**
	 * Throws NullPointerException if no provider was set on this thread.
	 */
	Long getProviderId(){
		return  provider.get().getElementId();
	}

}
