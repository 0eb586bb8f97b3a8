/*
 * Extends VMException with three constructors, each fixing the message: a plain one, one with a
 * numeric id appended, and one with a name appended.
 */
package com.talravo.manager.powervm.exception;

import com.talravo.commons.exception.VMException;

public class VIOSNotFoundException extends VMException {
	private static final long serialVersionUID = 873202914109129637L;
	public VIOSNotFoundException(){
		super("vios is not been found");
	}
	/**
	 * A null id is appended as the text "null" by string concatenation.
	 */
	public VIOSNotFoundException(Long id) {
		super("vios is not been found.this  id  is :" + id);
	}
	public VIOSNotFoundException(String viosname) {
		super("vios is not been found.this  id  is :" + viosname);

	}
}
