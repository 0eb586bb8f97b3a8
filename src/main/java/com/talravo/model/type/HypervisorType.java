/*
 * Single constant powervm, the type an Agent record can carry.
 */
package com.talravo.model.type;

public enum HypervisorType {
	powervm
}
