/*
 * A checked exception with a message; NimObjectNotFound and NimspotNotFound extend it, so catching
 * it catches them too.
 */
package com.talravo.manager.powervm.exception;

public class NimExcuteExcption extends Exception {
	private static final long serialVersionUID = 1L;
	public NimExcuteExcption(String msg){super(msg);}

}
