/*
 * Template for configuration collection. doJob reloads the provider by id and puts it in this
 * thread's slot, then calls the subclass's collectConfiguration, which reads the provider from
 * that slot.
 */
package com.talravo.manager.powervm.job;

import com.talravo.manager.powervm.service.PowerData;
import com.talravo.model.config.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CollectConfigurationService  extends BaseService{
	private Log log = LogFactory.getLog(CollectConfigurationService.class);
	public void doJob(Provider provider) {//通过provider 来pk
		log.info(String.format("provider id:{%s} ",provider.getElementId()));
		// If the id is not found, null is logged and stored, and collectConfiguration runs with no
		// provider.
		provider = getGeneralService().findById(Provider.class, provider.getElementId());	
		log.info(String.format("provider is null?{%s}",provider ==null?null:provider.getName()));
		this.provider.set(provider);
		this.collectConfiguration();
	}
	/**
	 * 各个平台独立的配置收集
	 */
	public abstract void collectConfiguration();
	/**
	 * An empty default that subclasses may override.
	 */
	public void collectHost(PowerData data,Long vcId)throws Exception {
		
	}

}
