/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

public final class ProductDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;

	public ProductDataResponse(RequestId requestId, RequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public RequestId getRequestId() {
		return mRequestId;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}
}
