/*
 * Entity type that declares no fields beyond its serialVersionUID.
 */
package com.talravo.model.vm.prf;

import com.talravo.commons.entity.BaseEntity;

public class ManagedSystemAdapterMetrics extends BaseEntity {
	private static final long serialVersionUID = 1L;
}
