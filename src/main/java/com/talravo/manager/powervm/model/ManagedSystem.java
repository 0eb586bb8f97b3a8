/*
 * Maps a ManagedSystem element: SystemName and PrimaryIPAddress bind straight to fields, while id
 * is hidden from XML and instead travels through Metadata/Atom/AtomID via the getMetadata and
 * setMetadata pair.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="ManagedSystem")
@XmlAccessorType(XmlAccessType.FIELD)
public class ManagedSystem {

	@XmlElement(name="SystemName")
	public String  systemName;
	
	@XmlElement(name="PrimaryIPAddress")
	public String  primaryIPAddress;
	
	@XmlTransient
	public String id;

	// Metadata/Atom/AtomID
	@XmlElement(name="Metadata")
	Metadata getMetadata() {
		// A fresh wrapper is built on each marshal; a null id leaves AtomID out.
		Metadata m = new Metadata();
		m.atom.atomID = id;
		return m;
	}

	void setMetadata(Metadata metadata) {
		// Atom defaults to a new instance, so a missing Atom element leaves id null.
		id = metadata.atom.atomID;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Metadata {
		@XmlElement(name="Atom")
		Atom atom = new Atom();
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Atom {
		@XmlElement(name="AtomID")
		String atomID;
	}

}
