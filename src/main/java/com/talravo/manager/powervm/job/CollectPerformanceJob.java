/*
 * Quartz entry point that reads the provider and provider job from the job's data map, picks the
 * collection service bean by the job's channel through JobUtil, and runs it for that provider;
 * both map entries must be present.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.ContextFactory;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class CollectPerformanceJob extends QuartzJobBean{

	 @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		 
		 Provider p = (Provider)context.getJobDetail().getJobDataMap().get(JobUtil.JOB_CONTEXT_META_PROVIDER_KEY);
		 ProviderJob job = (ProviderJob)context.getJobDetail().getJobDataMap().get(JobUtil.JOB_CONTEXT_META_JOB_KEY);
		 CollectPerformanceService service = (CollectPerformanceService)ContextFactory.getInstance().getBean(JobUtil.getCollectPerformanceService(job.getChannel()));
		    service.doJob(p);
    }
}
