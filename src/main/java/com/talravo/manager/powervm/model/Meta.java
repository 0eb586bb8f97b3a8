/*
 * Root element whose Atom child uses the empty top-level Atom type.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Meta {
	
	@XmlElement(name="Atom")
	public Atom atom;

}
