/*
 * Binds the logon reply shown in the sample: the text of X-API-Session becomes authKey, while
 * schemaVersion and xmlns come from BaseModel.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/*
<LogonResponse xmlns="http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/"
 xmlns:ns2="http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/"
  schemaVersion="V1_1_0">
    <X-API-Session kb="IFC" kxe="false">SESSION_TOKEN_PLACEHOLDER</X-API-Session>
</LogonResponse>
 */
@XmlRootElement(name="LogonResponse")
public class LogonResponse extends BaseModel{
	String authKey;
	String xmlns_ns2;
	
	/**
	 * Only the element's text is bound; its kb and kxe attributes are dropped.
	 */
	@XmlElement(name="X-API-Session")
	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	/**
	 * Transient, so xmlns_ns2 is never read from or written to XML.
	 */
	@XmlTransient
	public String getXmlns_ns2() {
		return xmlns_ns2;
	}

	public void setXmlns_ns2(String xmlns_ns2) {
		this.xmlns_ns2 = xmlns_ns2;
	}
	
	
}
