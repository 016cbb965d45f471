package com.galtero.origin;

/**
 * What the server says of one advertisers list: the orientation it is for.
 */
public class AdvertisersServerPresentation {
	private final String mOrientation;

	public AdvertisersServerPresentation(String orientation) {
		mOrientation = orientation;
	}

	public String getOrientation() {
		return mOrientation;
	}
}
