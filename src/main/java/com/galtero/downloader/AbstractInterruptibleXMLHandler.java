package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the app's SAX handlers: once interrupted, the parse stops at the next event.
 */
public abstract class AbstractInterruptibleXMLHandler extends DefaultHandler {
	private volatile boolean mInterrupted;

	public void interrupt() {
		mInterrupted = true;
	}

	private void checkInterrupted() throws SAXException {
		if (mInterrupted) throw new SAXException("parsing interrupted");
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		checkInterrupted();
	}

	@Override public void endElement(String uri, String localName, String qName) throws SAXException {
		checkInterrupted();
	}

	@Override public void characters(char[] ch, int start, int length) throws SAXException {
		checkInterrupted();
	}
}
