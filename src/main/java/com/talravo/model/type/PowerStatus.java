/*
 * Four power states: on, off, suspended, or other.
 */
package com.talravo.model.type;

public enum PowerStatus {
	poweredOn, poweredOff, suspended, other
}
