/*
 * Builds the country list for select fields: each country element adds one entry with its numeric
 * code, ISO code and name, in document order. SubscriptionsDownloader runs this handler over a raw
 * resource and reads the list afterwards.
 */
package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler of the country list (raw resource countries).
 */
public class CountryXMLHandler extends AbstractInterruptibleXMLHandler {
	private final List<Country> mCountries = new ArrayList<Country>();

	public List<Country> getCountries() {
		return mCountries;
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("country")) {
			// A missing or non-numeric numeric attribute throws NumberFormatException out of the
			// parse.
			mCountries.add(new Country(Integer.parseInt(attributes.getValue("numeric")),
					attributes.getValue("iso"), attributes.getValue("name")));
		}
	}

	public static class Country {
		private final int mNumericCode;
		private final String mIsoCode;
		private final String mPrintableName;

		public Country(int numericCode, String isoCode, String printableName) {
			mNumericCode = numericCode;
			mIsoCode = isoCode;
			mPrintableName = printableName;
		}

		public int getNumericCode() {
			return mNumericCode;
		}

		public String getIsoCode() {
			return mIsoCode;
		}

		public String getPrintableName() {
			return mPrintableName;
		}
	}
}
