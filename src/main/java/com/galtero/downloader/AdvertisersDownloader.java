/*
 * Collects an issue's advertisers from XML. Each list element opens a new list and records its
 * orientation attribute, and each advertiser element that follows is added to that list with its
 * name and page number. Both sparse arrays are keyed by the list's position in the document and go
 * to the listener once parsing succeeds.
 */
package com.galtero.downloader;

import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.structure.Advertiser;
import com.solvilor.hotelmanagement.R;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an issue's advertisers: the lists in the server's order, 0 portrait, 1 landscape.
 */
public class AdvertisersDownloader extends AbstractXMLDownloader {
	public interface IAdvertisersListener {
		public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advs, SparseArray<List<Advertiser>> advsList);
		public void onAdvertisersLoadFail();
	}

	private final IAdvertisersListener mListener;
	private final SparseArray<AdvertisersServerPresentation> mPresentations = new SparseArray<AdvertisersServerPresentation>();
	private final SparseArray<List<Advertiser>> mLists = new SparseArray<List<Advertiser>>();
	private List<Advertiser> mCurrentList;

	public AdvertisersDownloader(int issueId, IAdvertisersListener listener) {
		super(GalteRoApplication.getInstance().getString(R.string.ADVERTISERS_URL, issueId));
		mListener = listener;
	}

	@Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("list")) {
			// Keys count lists in document order: the first list gets 0, the second gets 1.
			int index = mLists.size();
			mCurrentList = new ArrayList<Advertiser>();
			mLists.put(index, mCurrentList);
			mPresentations.put(index, new AdvertisersServerPresentation(attributes.getValue("orientation")));
		} else if (localName.equals("advertiser")) {
			// An advertiser before any list element meets a null list, and a missing or
			// non-numeric page throws; either failure ends in onAdvertisersLoadFail.
			mCurrentList.add(new Advertiser(attributes.getValue("name"), Integer.parseInt(attributes.getValue("page"))));
		}
	}

	@Override protected void onLoaded() {
		mListener.onAdvertisersLoadCompleted(mPresentations, mLists);
	}

	@Override protected void onLoadFailed() {
		mListener.onAdvertisersLoadFail();
	}
}
