/*
 * A checked exception with a message, caught around addCfgJob and addPrfJob in
 * RaysdataPowerInitService.
 */
package com.talravo.manager.powervm.exception;

/**
 * Job接口异常
 */
public class RaysdataSchedulerException extends Exception{
	
	private static final long serialVersionUID = -5400416345216903187L;

	public RaysdataSchedulerException(String message) {
		super(message);
	}

}
