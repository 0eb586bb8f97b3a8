/*
 * Maps provider jobs and channels to the Spring bean names of collection services, and holds the
 * job-data keys the Quartz jobs share.
 */
package com.talravo.manager.powervm.job;

import com.talravo.model.config.ProviderJob;
import com.talravo.model.type.Jobtype;
import com.talravo.model.type.PowerChannel;

import java.util.List;

public class JobUtil {

	public static String JOB_CONTEXT_META_PROVIDER_KEY = "job_context_meta_provider_key";
	public static String JOB_CONTEXT_META_JOB_KEY = "job_context_meta_job_key";
	
	public static String getCollectConfigurationService(PowerChannel channel)
	{
		String result = "collectConfigurationSSHService";
		
		// With only a default branch, every channel yields the SSH configuration name; a null
		// channel throws NullPointerException from the switch.
		switch (channel) {
		default:
			return result;
		}
	}
	
	public static String getCollectConfigurationService(List<ProviderJob> jobs)
	{
		String result = "collectConfigurationSSHService";
		
		// The first job of type collectCfgTrigger decides; with none, or an empty list, the SSH
		// name is returned.
		for(ProviderJob job : jobs)
		{
			if(job.getJobtype() == Jobtype.collectCfgTrigger)
				return getCollectConfigurationService(job.getChannel());
		}
		
		return result;
	}
	
	
	
	public static String getCollectPerformanceService(List<ProviderJob> jobs)
	{
		String result = "collectPerformanceHMCService";
		
		for(ProviderJob job : jobs)
		{
			// Same rule for collectPerfTrigger, falling back to the HMC performance name.
			if(job.getJobtype() == Jobtype.collectPerfTrigger)
				return getCollectPerformanceService(job.getChannel());
		}
		
		return result;
	}
	
	
	public static String getCollectPerformanceService(PowerChannel channel)
	{
		String result = "collectPerformanceHMCService";
		
		switch (channel) {
		default:
			return result;
		}
	}
	
}
