/*
 * Runs one provider's collection jobs on demand. Each method loads the Provider by id, returns
 * quietly if none exists, then walks its ProviderJob records and, for every job of the matching
 * type, fetches the bean JobUtil names for the job's channel and calls doJob with the provider.
 * Configuration and performance collection follow the same path and differ only in job type and
 * service class.
 */
package com.talravo.manager.powervm.service;

import com.talravo.commons.ContextFactory;
import com.talravo.manager.powervm.job.CollectConfigurationService;
import com.talravo.manager.powervm.job.CollectPerformanceService;
import com.talravo.manager.powervm.job.JobUtil;
import com.talravo.manager.powervm.service.remote.IPowerCollectMonitorService;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;
import com.talravo.model.type.Jobtype;
import com.talravo.server.service.ServerBaseService;

import java.util.List;

public class PowerCollectMonitorService extends ServerBaseService implements IPowerCollectMonitorService {

	@Override
	public void collectConfiguration(Long providerId) {
		Provider p =  getGeneralService().findById(Provider.class,providerId);
		if(p ==null)return;
		List<ProviderJob> jobs=getGeneralService().findByParentId(ProviderJob.class, "providerId", providerId);
		for (ProviderJob job : jobs) {
			// Several jobs of this type mean several runs, one per job, each through the service
			// for that job's channel.
			if(job.getJobtype()==Jobtype.collectCfgTrigger){
				CollectConfigurationService service = (CollectConfigurationService) ContextFactory.getInstance().getBean(JobUtil.getCollectConfigurationService(job.getChannel()));
				service.doJob(p);
			}
		}
		
	}
	
	@Override
	public void collectPerformance(Long providerId) {
		Provider p =  getGeneralService().findById(Provider.class,providerId);
		if(p ==null)return;
		List<ProviderJob> jobs=getGeneralService().findByParentId(ProviderJob.class, "providerId", providerId);
		for (ProviderJob job : jobs) {
			if(job.getJobtype()==Jobtype.collectPerfTrigger){
				CollectPerformanceService service = (CollectPerformanceService)ContextFactory.getInstance().getBean(JobUtil.getCollectPerformanceService(job.getChannel()));
				service.doJob(p);
			}
		}
	}
	

}
