/*
 * A checked exception that carries only a caller-supplied message.
 */
package com.talravo.manager.powervm.exception;

public class NetbootExcption extends Exception {
	private static final long serialVersionUID = 1L;
	public NetbootExcption(String msg){super(msg);}
}
