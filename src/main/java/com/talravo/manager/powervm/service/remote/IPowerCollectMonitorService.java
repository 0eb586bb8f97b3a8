/*
 * Declares two provider-scoped collection calls, one for performance data and one for
 * configuration.
 */
package com.talravo.manager.powervm.service.remote;

public interface IPowerCollectMonitorService {

	public abstract void collectPerformance(Long providerId);

	public abstract void collectConfiguration(Long providerId);

}
