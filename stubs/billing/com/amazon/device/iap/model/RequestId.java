/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestId {
	private static final AtomicInteger sLast = new AtomicInteger();
	private final String mId = "request-" + sLast.incrementAndGet();

	@Override public String toString() {
		return mId;
	}
}
