/*
 * Builds the state list for select fields: each state element adds an entry holding only its name
 * attribute, in document order, and other elements are ignored. SubscriptionsDownloader runs this
 * handler over a raw resource.
 */
package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of the state and province list (raw resource states).
 */
public class StateXMLHanlder extends AbstractInterruptibleXMLHandler {
	private final List<State> mStates = new ArrayList<State>();

	public List<State> getStates() {
		return mStates;
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("state")) {
			mStates.add(new State(attributes.getValue("name")));
		}
	}

	public static class State {
		private final String mPrintableName;

		public State(String printableName) {
			mPrintableName = printableName;
		}

		public String getPrintableName() {
			return mPrintableName;
		}
	}
}
