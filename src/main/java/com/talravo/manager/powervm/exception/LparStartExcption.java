/*
 * A checked exception that carries only a caller-supplied message.
 */
package com.talravo.manager.powervm.exception;

public class LparStartExcption extends Exception {

	private static final long serialVersionUID = 1L;

	public LparStartExcption(String msg) {
		super(msg);
	}
	
	
}
