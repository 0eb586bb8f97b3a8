/*
 * Entity that keeps the VMachine reference passed to its constructor.
 */
package com.talravo.model.vm;

import com.talravo.commons.entity.BaseEntity;

public class VMachineBak extends BaseEntity {
	private static final long serialVersionUID = 1L;

	private VMachine vm;

	public VMachineBak(VMachine vm) {
		this.vm = vm;
	}
}
