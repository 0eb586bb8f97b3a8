package com.talravo.manager.powervm.service.remote;

/**
 * Contract keeping configuration collection separate from performance collection.
 */
public interface IPowerMonitorService
{
    /**
     * Collect System and LPAR Configuration
     */
    void collectConfiguration();

    /**
     * Collect System and LPAR Performance
     */
    void collectPerformance();
}
