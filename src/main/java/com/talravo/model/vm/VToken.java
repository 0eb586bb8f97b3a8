/*
 * Session record of a host, holding a String id, logon and logoff times, saml text and an update
 * date. It implements Serializable directly instead of extending BaseEntity, so it declares no
 * elementId, and its id is set explicitly.
 */
package com.talravo.model.vm;

import java.io.Serializable;
import java.util.Date;

public class VToken implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String host;
	private Date logonTime;
	private Date logoffTime;
	private String saml;
	private Date updateDate;

	public void setId(String id) {
		this.id = id;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLogonTime(Date logonTime) {
		this.logonTime = logonTime;
	}

	public Date getLogoffTime() {
		return logoffTime;
	}

	public void setLogoffTime(Date logoffTime) {
		this.logoffTime = logoffTime;
	}

	public String getSaml() {
		return saml;
	}

	public void setSaml(String saml) {
		this.saml = saml;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
}
