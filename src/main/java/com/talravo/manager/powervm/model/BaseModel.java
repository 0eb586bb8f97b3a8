/*
 * Parent of message bodies: subclasses inherit schemaVersion and xmlns, which JAXB binds as XML
 * attributes through these getters, defaulting to V1_1_0 and the firmware web namespace.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * 消息体的父类。
 *
 */
public class BaseModel {
	String schemaVersion = "V1_1_0";
	String xmlns = "http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/";
	@XmlAttribute
	public String getSchemaVersion() {
		return schemaVersion;
	}
	public void setSchemaVersion(String schemaVersion) {
		this.schemaVersion = schemaVersion;
	}
	
	@XmlAttribute
	public String getXmlns() {
		return xmlns;
	}
	public void setXmlns(String xmlns) {
		this.xmlns = xmlns;
	}
	
	
}
