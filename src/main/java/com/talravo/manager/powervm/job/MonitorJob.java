/*
 * Quartz job that, on each run, calls collectPerformance on the vmMonitorService bean.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.ContextFactory;
import com.talravo.manager.powervm.service.remote.IPowerMonitorService;
import com.talravo.model.config.Provider;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class MonitorJob extends QuartzJobBean{
	
	/**
	 * Looked up from the application context once, when the job instance is created, not on each
	 * run.
	 */
	private IPowerMonitorService vmMonitorService = (IPowerMonitorService)ContextFactory.getInstance().getBean("vmMonitorService");
	
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		System.out.println("11111111111111111111111111111");
		// Unlike CollectPerformanceJob, the provider is read from the context itself rather than
		// from the job data map.
		Provider p = (Provider)context.get(JobUtil.JOB_CONTEXT_META_PROVIDER_KEY);
		vmMonitorService.collectPerformance();
		
	}
	
	

}
