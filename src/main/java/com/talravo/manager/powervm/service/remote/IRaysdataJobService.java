/*
 * Declares getters for the scheduler's identity and a job lifecycle: two add methods taking a
 * Provider and a ProviderJob, then delete, detail and stop on a ProviderJob. Each job method
 * except stopJob declares RaysdataSchedulerException.
 */
package com.talravo.manager.powervm.service.remote;

import com.talravo.manager.powervm.exception.RaysdataSchedulerException;
import com.talravo.model.config.Provider;
import com.talravo.model.config.ProviderJob;

public interface IRaysdataJobService {
	
	String getAegntUUID();
	
	String getSchedulerName();
	
	String getSchedulerId();
	
	void addCfgJob(Provider provider, ProviderJob job) throws RaysdataSchedulerException;
	
	void addPrfJob(Provider provider, ProviderJob job) throws RaysdataSchedulerException;
	
	void deleteJob(ProviderJob job) throws RaysdataSchedulerException;
	
	ProviderJob detail(ProviderJob job) throws RaysdataSchedulerException;
	
	void stopJob(ProviderJob job);

}
