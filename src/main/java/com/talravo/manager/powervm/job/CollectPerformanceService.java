/*
 * Base for performance collectors: doJob stores the given provider and only then calls the
 * subclass's collectPerformance, so that order holds for every implementation.
 */
package com.talravo.manager.powervm.job;

import com.talravo.model.config.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CollectPerformanceService extends BaseService {
	
	 
	private Log log = LogFactory.getLog(CollectPerformanceService.class);
	 
	public void doJob(Provider p) {
		 setProvider(p);
		 collectPerformance();
	}
	
	public abstract void collectPerformance();
	 
}
