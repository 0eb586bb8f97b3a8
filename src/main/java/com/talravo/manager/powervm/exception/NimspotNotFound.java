/*
 * A NimExcuteExcption whose message wraps the image name in braces after "spot not found .imgname
 * is".
 */
package com.talravo.manager.powervm.exception;

public class NimspotNotFound extends NimExcuteExcption {
	
	private static final long serialVersionUID = 1L;

	public NimspotNotFound(String imgname) {
		super(String.format("spot not found .imgname is {%s}", imgname));
	}

}
