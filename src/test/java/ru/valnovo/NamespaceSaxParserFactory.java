/*
 * Wraps the JVM's default SAX factory: each parser it makes comes from the delegate, and feature
 * settings pass straight through to it.
 */
package ru.valnovo;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** The device's SAX parser is namespace-aware, the JVM's default is not: SVG parsing needs it. */
public class NamespaceSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Namespace awareness set on this wrapper itself is not passed on; instead the delegate is
		// switched on here, right before every parser is created.
		delegate.setNamespaceAware(true);
		return delegate.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return delegate.getFeature(name);
	}
}
