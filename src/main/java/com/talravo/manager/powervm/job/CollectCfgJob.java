/*
 * A Quartz job that reads the Provider and ProviderJob from its job data map under JobUtil's keys.
 * It looks up the CollectConfigurationService bean that JobUtil names for the job's channel, then
 * runs doJob with the provider.
 */
package com.talravo.manager.powervm.job;

import com.talravo.commons.ContextFactory;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

/** 
* description: 指定对应驱动
*/

public class CollectCfgJob extends QuartzJobBean{
	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		//驱动实例
		Provider p=(Provider) context.getJobDetail().getJobDataMap().get(JobUtil.JOB_CONTEXT_META_PROVIDER_KEY);
		ProviderJob job=(ProviderJob) context.getJobDetail().getJobDataMap().get(JobUtil.JOB_CONTEXT_META_JOB_KEY);
		
		// The bean is looked up on every run. It must be a CollectConfigurationService, or the
		// cast throws ClassCastException.
		CollectConfigurationService service=(CollectConfigurationService) ContextFactory.getInstance().getBean(
				JobUtil.getCollectConfigurationService(job.getChannel()));//实例化对应服务
		service.doJob(p);
		
	}

}
