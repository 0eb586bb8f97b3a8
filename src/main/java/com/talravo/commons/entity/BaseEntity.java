/*
 * Base of the model records: a Serializable holder of one Long element id, public and null until
 * set.
 */
package com.talravo.commons.entity;

import java.io.Serializable;

public class BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long elementId;

	public Long getElementId() {
		return elementId;
	}

	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}
}
