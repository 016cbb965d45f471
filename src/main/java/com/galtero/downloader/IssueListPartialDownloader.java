/*
 * Fetches the issue list when constructed, which happens in the application's onCreate. As each
 * issue element is parsed, it fills a Magazine that maps issue ids to publication URLs. Nothing is
 * signalled on completion or failure, so callers just query getMagazine, which stays empty until
 * the list has arrived.
 */
package com.galtero.downloader;

import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.solvilor.hotelmanagement.R;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads the magazine's issue list as soon as it is made.
 */
public class IssueListPartialDownloader extends AbstractXMLDownloader {
	/**
	 * This is set after the super constructor starts the download. Because construction runs in
	 * onCreate on the main thread, the result only arrives in a later main-thread message, after
	 * this field exists.
	 */
	private final Magazine mMagazine = new Magazine();

	public IssueListPartialDownloader() {
		super(GalteRoApplication.getInstance().getString(R.string.ISSUELIST_URL));
	}

	public Magazine getMagazine() {
		return mMagazine;
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("issue")) {
			Magazine.Issue issue = new Magazine.Issue(attributes.getValue("publication_url"));
			// A repeated id replaces the earlier issue; a missing id makes the load fail.
			mMagazine.mIssues.put(Integer.parseInt(attributes.getValue("id")), issue);
		}
	}

	@Override protected void onLoaded() {
	}

	@Override protected void onLoadFailed() {
	}

	public static class Magazine {
		private final SparseArray<Issue> mIssues = new SparseArray<Issue>();

		/**
		 * Null for an issue that the list does not hold.
		 */
		public Issue getIssueByID(int issueId) {
			return mIssues.get(issueId);
		}

		public static class Issue {
			private final String mPublicationURL;

			public Issue(String publicationURL) {
				mPublicationURL = publicationURL;
			}

			public String getPublicationURL() {
				return mPublicationURL;
			}
		}
	}
}
