/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.talravo.commons.exception;

public class VMException extends Exception {
	private static final long serialVersionUID = 1L;

	public VMException(String message) {
		super(message);
	}
}
