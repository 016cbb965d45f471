/* Stand-in for Google Play billing (not served here): SKU details for subscription SKUs, and every
   purchase answered unpaid. */
package com.galtero;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

/**
 * Answers on the main thread: a subscription SKU ("android_" and the subscription id) has details of
 * item type "subs", any other none; a purchase answers BILLING_UNAVAILABLE.
 */
public class GoogleIAPHandler {
	public static final String ITEM_TYPE_SUBS = "subs";
	public static final int BILLING_UNAVAILABLE = 3;

	public interface IOnGoogleIAPGetSKUDetailsListener {
		public void onGoogleIAPSKUDetailsReceived(SKUDetails details);
	}

	public interface IOGoogleIAPSubscriptionPurchaseListener {
		public void onGoogleIAPSubscriptionPurchased(boolean isOk, int responseCode, BuyingSubscriptionResult responseData);
	}

	public static class SKUDetails {
		private final String mItemType;

		public SKUDetails(String itemType) {
			mItemType = itemType;
		}

		public String getItemType() {
			return mItemType;
		}
	}

	public static class BuyingSubscriptionResult {
		private final String mPurchaseToken;

		public BuyingSubscriptionResult(String purchaseToken) {
			mPurchaseToken = purchaseToken;
		}

		public String getPurchaseToken() {
			return mPurchaseToken;
		}
	}

	private final Handler mUIHandler;

	public GoogleIAPHandler(Context context) {
		mUIHandler = new Handler(context.getMainLooper());
	}

	public void getSkuDetails(final String skuId, final IOnGoogleIAPGetSKUDetailsListener listener) {
		mUIHandler.post(new Runnable() { public void run() {
			listener.onGoogleIAPSKUDetailsReceived(skuId.startsWith("android_") ? new SKUDetails(ITEM_TYPE_SUBS) : null);
		}});
	}

	public void purchase(Activity activity, String skuId, String itemType, final IOGoogleIAPSubscriptionPurchaseListener listener) {
		mUIHandler.post(new Runnable() { public void run() {
			listener.onGoogleIAPSubscriptionPurchased(false, BILLING_UNAVAILABLE, new BuyingSubscriptionResult(null));
		}});
	}
}
