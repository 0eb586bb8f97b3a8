/*
 * A NimExcuteExcption whose message wraps the object name: "mk1" gives "nim object not found
 * .object is {mk1}".
 */
package com.talravo.manager.powervm.exception;

public class NimObjectNotFound extends NimExcuteExcption {
	private static final long serialVersionUID = 1L;

	public NimObjectNotFound(String imgname) {
		super(String.format("nim object not found .object is {%s}", imgname));
	}

}
