/*
 * JAXB binding that writes the logon request shown in the block comment: a schemaVersion
 * attribute, an empty Metadata/Atom element, then UserID and Password, each with kb and kxe
 * attributes. Callers fill it only through setUserID and setPassword, which wrap the text in a
 * Value.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/*
<LogonRequest xmlns="http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/" schemaVersion="V1_0">
    <Metadata><Atom/></Metadata>
    <UserID kb="CUR" kxe="false">hscroot</UserID>
    <Password kb="CUR" kxe="false">PASSWORD</Password>
</LogonRequest>
 */
@XmlRootElement(name = "LogonRequest", namespace = LogonRequest.NS)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "metadata", "userID", "password" })
public class LogonRequest {
	// Every element is put in this namespace, so the written names match the sample in the block
	// comment.
	static final String NS = "http://www.ibm.com/xmlns/systems/power/firmware/web/mc/2012_10/";

	@XmlAttribute
	String schemaVersion = "V1_0";
	@XmlElement(name = "Metadata", namespace = NS)
	Metadata metadata = new Metadata();
	@XmlElement(name = "UserID", namespace = NS)
	Value userID;
	@XmlElement(name = "Password", namespace = NS)
	Value password;

	// Each call replaces the Value; until it is called the field is null and JAXB leaves the
	// element out.
	public void setUserID(String userID) {
		this.userID = new Value(userID);
	}

	public void setPassword(String password) {
		this.password = new Value(password);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Metadata {
		@XmlElement(name = "Atom", namespace = NS)
		String atom = "";
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Value {
		@XmlAttribute
		String kb = "CUR";
		@XmlAttribute
		String kxe = "false";
		@XmlValue
		String value;

		/**
		 * JAXB needs this no-argument constructor to create a Value when reading.
		 */
		Value() {
		}

		Value(String value) {
			this.value = value;
		}
	}
}
