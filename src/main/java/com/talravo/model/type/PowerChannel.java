/*
 * Only constant defaul; Provider.channel starts as its name.
 */
package com.talravo.model.type;

public enum PowerChannel {
	defaul
}
