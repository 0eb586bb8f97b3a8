package com.talravo.manager.powervm.exception;

import com.talravo.commons.exception.VMException;

public class VIOSNotFoundException extends VMException {
	private static final long serialVersionUID = 873202914109129637L;
	public VIOSNotFoundException(){
		super("vios is not been found");
	}
	public VIOSNotFoundException(Long id) {
		super(new StringBuilder("vios is not been found.this  id  is :").append(id).toString());
	}
	public VIOSNotFoundException(String viosname) {
		super(new StringBuilder("vios is not been found.this  id  is :").append(viosname).toString());

	}
}
