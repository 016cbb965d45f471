/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

public final class UserData {
	private final String mUserId;

	public UserData(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
