/*
 * Fetches the subscriptions XML for one issue or for the whole magazine and turns it into
 * Subscription objects. The root subscriptions element sets the free and ordinary-login flags, and
 * each subscription element opens a new entry. Item and field elements are attached to the latest
 * entry, so document order decides which subscription owns them. Country and state select fields
 * load their choices from raw XML resources while the field is built. On success the listener gets
 * the list and both flags; any parse error reports failure instead.
 */
package com.galtero.downloader;

import android.content.res.Resources;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.CountryXMLHandler.Country;
import com.galtero.downloader.StateXMLHanlder.State;
import com.galtero.origin.ParallelDownloader;
import com.solvilor.hotelmanagement.R;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads and parses the subscriptions of an issue, or of the whole magazine (issue id -1).
 */
public class SubscriptionsDownloader extends AbstractXMLDownloader {
	public interface IOnSubscriptionsLoadListener {
		public void onSubscriptionsLoad(List<Subscription> result, boolean isFreeSubscription, boolean isOrdinaryLoginRequired);
		public void onSubscriptionsFailed();
	}

	private final IOnSubscriptionsLoadListener mListener;
	private final List<Subscription> mSubscriptions = new ArrayList<Subscription>();
	/**
	 * Only the exact string "true" sets either flag; a missing or different value leaves it false.
	 */
	private boolean mIsFree, mIsOrdinaryLoginRequired;

	public SubscriptionsDownloader(IOnSubscriptionsLoadListener listener) {
		this(-1, listener);
	}

	public SubscriptionsDownloader(int issueId, IOnSubscriptionsLoadListener listener) {
		// -1 picks the magazine-wide URL; any other id is formatted into the issue URL.
		super(issueId == -1 ? GalteRoApplication.getInstance().getString(R.string.SUBSCRIPTIONS_URL)
				: GalteRoApplication.getInstance().getString(R.string.ISSUE_SUBSCRIPTIONS_URL, issueId));
		mListener = listener;
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("subscriptions")) {
			mIsFree = "true".equals(attributes.getValue("free"));
			mIsOrdinaryLoginRequired = "true".equals(attributes.getValue("ordinary_login"));
		} else if (localName.equals("subscription")) {
			String days = attributes.getValue("days");
			// A missing days attribute gives 0 days, while a missing or non-numeric id throws and
			// fails the whole load.
			mSubscriptions.add(new Subscription(Integer.parseInt(attributes.getValue("id")), attributes.getValue("price"),
					attributes.getValue("description"), days == null ? 0 : Integer.parseInt(days)));
		} else if (localName.equals("item")) {
			// current() is the last subscription added, so an item or field before any
			// subscription throws IndexOutOfBoundsException, which ends in onSubscriptionsFailed.
			current().mItems.add(new Item(attributes.getValue("publication"), attributes.getValue("issue")));
		} else if (localName.equals("field")) {
			String name = attributes.getValue("name");
			String type = attributes.getValue("type");
			String description = attributes.getValue("description");
			boolean required = "true".equals(attributes.getValue("required"));
			Field f;
			// A field with no type attribute throws here. Only a select named "country" or "state"
			// gets a list-backed subclass; every other field is a plain Field.
			if (type.equals("select") && name.equals("country")) {
				f = new CountrySelField(name, type, description, required);
			} else if (type.equals("select") && name.equals("state")) {
				f = new StateSelField(name, type, description, required);
			} else {
				f = new Field(name, type, description, required);
			}
			current().mFields.add(f);
		}
	}

	private Subscription current() {
		// Precondition: at least one subscription has already been parsed.
		return mSubscriptions.get(mSubscriptions.size() - 1);
	}

	@Override protected void onLoaded() {
		mListener.onSubscriptionsLoad(mSubscriptions, mIsFree, mIsOrdinaryLoginRequired);
	}

	@Override protected void onLoadFailed() {
		mListener.onSubscriptionsFailed();
	}

	/**
	 * Parses an XML raw resource with the handler.
	 */
	private static void parseRaw(int rawId, ContentHandler handler) {
		Resources res = GalteRoApplication.getInstance().getResources();
		try {
			Xml.parse(new String(ParallelDownloader.readFully(res.openRawResource(rawId)), "UTF-8"), handler);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Subscription {
		private final int mId;
		private final String mPrice;
		private final String mDescription;
		private final int mSubscriptionDays;
		/**
		 * Items and fields are filled by the enclosing downloader while it parses, and they are
		 * exposed only through index getters.
		 */
		private final List<Item> mItems = new ArrayList<Item>();
		private final List<Field> mFields = new ArrayList<Field>();

		public Subscription(int id, String price, String description, int subscriptionDays) {
			mId = id;
			mPrice = price;
			mDescription = description;
			mSubscriptionDays = subscriptionDays;
		}

		public int getId() {
			return mId;
		}

		public String getPrice() {
			return mPrice;
		}

		public String getDescription() {
			return mDescription;
		}

		public int getSubscriptionDays() {
			return mSubscriptionDays;
		}

		public int getItemListSize() {
			return mItems.size();
		}

		public Item getItemAt(int i) {
			return mItems.get(i);
		}

		public int getFieldListSize() {
			return mFields.size();
		}

		public Field getFieldAt(int i) {
			return mFields.get(i);
		}
	}

	public static class Item {
		private final String mPublicationName;
		private final String mIssueName;

		public Item(String publicationName, String issueName) {
			mPublicationName = publicationName;
			mIssueName = issueName;
		}

		public String getPublicationName() {
			return mPublicationName;
		}

		public String getIssueName() {
			return mIssueName;
		}
	}

	/**
	 * A questionnaire field: its input type is "text", "password" or "select".
	 */
	public static class Field {
		private final String mName;
		private final String mInputType;
		private final String mDescription;
		private final boolean mRequired;

		public Field(String name, String inputType, String description, boolean required) {
			mName = name;
			mInputType = inputType;
			mDescription = description;
			mRequired = required;
		}

		public String getName() {
			return mName;
		}

		public String getInputType() {
			return mInputType;
		}

		public String getDescription() {
			return mDescription;
		}

		public boolean isRequiredField() {
			return mRequired;
		}
	}

	public static class CountrySelField extends Field {
		private final List<Country> mCountries;

		public CountrySelField(String name, String inputType, String description, boolean required) {
			super(name, inputType, description, required);
			// Every country field re-reads and re-parses the countries resource; nothing is cached
			// between fields.
			CountryXMLHandler h = new CountryXMLHandler();
			parseRaw(R.raw.countries, h);
			mCountries = h.getCountries();
		}

		public int getCountryListSize() {
			return mCountries.size();
		}

		public Country getCountryAt(int i) {
			return mCountries.get(i);
		}
	}

	public static class StateSelField extends Field {
		private final List<State> mStates;

		public StateSelField(String name, String inputType, String description, boolean required) {
			super(name, inputType, description, required);
			StateXMLHanlder h = new StateXMLHanlder();
			// Like the country field, each state field parses the states resource again.
			parseRaw(R.raw.states, h);
			mStates = h.getStates();
		}

		public int getStateListSize() {
			return mStates.size();
		}

		public State getStateAt(int i) {
			return mStates.get(i);
		}
	}
}
