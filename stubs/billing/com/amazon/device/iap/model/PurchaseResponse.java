/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;
	private final Receipt mReceipt;
	private final UserData mUserData;

	public PurchaseResponse(RequestId requestId, RequestStatus status, Receipt receipt, UserData userData) {
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
		mUserData = userData;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}

	public UserData getUserData() {
		return mUserData;
	}
}
