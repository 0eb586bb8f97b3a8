/*
 * A CollectConfigurationService whose collection step does nothing, so doJob only reloads and
 * stores the provider.
 */
package com.talravo.manager.powervm.job;

public class CollectConfigurationHMCService extends CollectConfigurationService {
	@Override
	public void collectConfiguration() {
	}
}
