package com.galtero.structure;

/**
 * An advertiser of an issue and the page number of its advertisement.
 */
public class Advertiser {
	private final String mName;
	private final int mPageNumber;

	public Advertiser(String name, int pageNumber) {
		mName = name;
		mPageNumber = pageNumber;
	}

	public String getName() {
		return mName;
	}

	public int getPageNumber() {
		return mPageNumber;
	}
}
