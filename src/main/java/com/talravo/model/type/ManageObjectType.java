/*
 * Kinds of managed object; vmachine is its only constant.
 */
package com.talravo.model.type;

public enum ManageObjectType {
	vmachine
}
