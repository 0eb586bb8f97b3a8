/*
 * Parses an XML string with a SAX parser whose filter puts every element in the empty namespace
 * and drops prefix mappings, then unmarshals those events into the given JAXB class.
 */
package com.talravo.manager.powervm.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads HMC XML into JAXB classes, ignoring namespaces (the classes declare none).
 */
public class MarshalTool {

	public <T> T fromXML(String xml, Class<T> type) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness fills localName, which the filter keeps alone: an element
			// ns2:Foo in any namespace reaches JAXB as Foo.
			factory.setNamespaceAware(true);
			// Rejects any DOCTYPE; a parser without this feature makes setFeature throw, which
			// ends in the exception below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			XMLFilterImpl noNamespace = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					super.startElement("", localName, localName, atts);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement("", localName, localName);
				}

				@Override
				public void startPrefixMapping(String prefix, String uri) {
				}
			};
			SAXSource source = new SAXSource(noNamespace, new InputSource(new StringReader(xml)));
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(source));
		} catch (Exception e) {
			// Any failure, in parsing or binding, is wrapped with the type name and the whole
			// input text.
			throw new IllegalArgumentException("cannot read " + type.getSimpleName() + " from: " + xml, e);
		}
	}
}
