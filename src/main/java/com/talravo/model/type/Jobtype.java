/*
 * Two job kinds; ProviderJob.jobtype holds one of them.
 */
package com.talravo.model.type;

public enum Jobtype {
	collectCfgTrigger, collectPerfTrigger
}
