/* Stand-in for Amazon's in-app purchasing SDK (not served usable here): only the members the app calls. */
package com.amazon.device.iap.model;

public final class Receipt {
	private final String mReceiptId, mSku;
	private final ProductType mProductType;
	private final boolean mCanceled;

	public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
		mReceiptId = receiptId;
		mSku = sku;
		mProductType = productType;
		mCanceled = canceled;
	}

	public String getReceiptId() {
		return mReceiptId;
	}

	public String getSku() {
		return mSku;
	}

	public ProductType getProductType() {
		return mProductType;
	}

	public boolean isCanceled() {
		return mCanceled;
	}
}
