/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Set;

/**
 * Answers the registered listener later on the main thread, each request with a new RequestId:
 * user data and product data succeed, every purchase fails (nothing is paid here) and purchase
 * updates succeed with no receipts. With no listener registered nobody could be answered, so
 * no request is made and the calls return null.
 */
public final class PurchasingService {
	private static PurchasingListener sListener;
	private static UserData sUserData;

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
		sUserData = new UserData("local-" + context.getPackageName());
	}

	private static RequestId answer(RequestId id, Runnable r) {
		if (sListener == null) return null;
		new Handler(Looper.getMainLooper()).post(r);
		return id;
	}

	public static RequestId getUserData() {
		final RequestId id = new RequestId();
		return answer(id, new Runnable() { public void run() {
			sListener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, sUserData));
		}});
	}

	public static RequestId getProductData(Set<String> skus) {
		final RequestId id = new RequestId();
		return answer(id, new Runnable() { public void run() {
			sListener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL));
		}});
	}

	public static RequestId purchase(String sku) {
		final RequestId id = new RequestId();
		return answer(id, new Runnable() { public void run() {
			sListener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null, sUserData));
		}});
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		final RequestId id = new RequestId();
		return answer(id, new Runnable() { public void run() {
			sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false));
		}});
	}

	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
	}
}
