package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ManagedSystem")
@XmlAccessorType(XmlAccessType.FIELD)
public class ManagedSystem {

	@XmlElement(name="SystemName")
	public String  systemName;
	
	@XmlElement(name="PrimaryIPAddress")
	public String  primaryIPAddress;
	
	@XmlElement(name="Atom/AtomID")
	public String id;

}
