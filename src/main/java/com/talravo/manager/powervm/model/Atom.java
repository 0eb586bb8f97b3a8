/*
 * Empty JAXB root element type with no fields, so it carries no content.
 */
package com.talravo.manager.powervm.model;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Atom {

}
