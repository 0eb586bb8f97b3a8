package com.talravo.model.vm.prf;

/** An LPAR metric of one of its adapters. */
public class LparAdapterMetrics extends LparMetrics {
	private static final long serialVersionUID = 1L;

	/**
	 * adapterId and adapterType narrow the inherited LPAR sample to one adapter.
	 */
	private String adapterId;
	private String adapterType;

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
}
