/*
 * Sits between the PurchasingService and the app's PurchasingListener and forwards each response
 * after replacing parts of it with the public fields the tests set. User-data answers take
 * userDataStatus. Purchases take purchaseStatus and get a new subscription receipt only when that
 * status is SUCCESSFUL. Product data passes unchanged. Purchase-updates answers take the next
 * queued status and the current receipt page. The fields can be changed between requests.
 */
package com.galtero;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code only: stands between the stand-in Amazon service and the app's observer and changes its
 * answers: purchases paid (or the given status, with no receipt), receipts handed in purchase updates
 * (in two pages when laterPage is set), other statuses.
 */
public class PayingAmazonStore implements PurchasingListener {
	private final PurchasingListener mApp;
	public PurchaseResponse.RequestStatus purchaseStatus = PurchaseResponse.RequestStatus.SUCCESSFUL;
	public UserDataResponse.RequestStatus userDataStatus = UserDataResponse.RequestStatus.SUCCESSFUL;
	public List<PurchaseUpdatesResponse.RequestStatus> updatesStatuses = new ArrayList<PurchaseUpdatesResponse.RequestStatus>(); // in turn, then SUCCESSFUL
	public List<Receipt> receipts = new ArrayList<Receipt>();
	/**
	 * When set, the next updates answer returns receipts with hasMore true and then makes this
	 * list the current page. The listener's follow-up request therefore gets it with hasMore
	 * false.
	 */
	public List<Receipt> laterPage;
	/**
	 * Counts every updates answer, failed ones included; the tests use it to see how often the
	 * listener asked again.
	 */
	public int purchaseUpdatesRequests;

	public PayingAmazonStore(PurchasingListener app) {
		mApp = app;
	}

	@Override public void onUserDataResponse(UserDataResponse r) {
		mApp.onUserDataResponse(new UserDataResponse(r.getRequestId(), userDataStatus, r.getUserData()));
	}

	@Override public void onProductDataResponse(ProductDataResponse r) {
		mApp.onProductDataResponse(r);
	}

	@Override public void onPurchaseResponse(PurchaseResponse r) {
		// The receipt id is built from the request id, so every successful purchase gets a
		// distinct receipt under the same fixed SKU.
		Receipt receipt = purchaseStatus != PurchaseResponse.RequestStatus.SUCCESSFUL ? null : new Receipt("receipt-" + r.getRequestId(), "Android_0", ProductType.SUBSCRIPTION, false);
		mApp.onPurchaseResponse(new PurchaseResponse(r.getRequestId(), purchaseStatus, receipt, r.getUserData()));
	}

	@Override public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse r) {
		purchaseUpdatesRequests++;
		PurchaseUpdatesResponse.RequestStatus status = updatesStatuses.isEmpty()
				? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : updatesStatuses.remove(0);
		// The page is chosen regardless of status. With receipts R1 and laterPage R2, the first
		// answer gives R1 with hasMore true, the second gives R2 with hasMore false, and a third
		// gives R2 again.
		List<Receipt> page = receipts;
		boolean hasMore = laterPage != null;
		if (hasMore) {
			receipts = laterPage;
			laterPage = null;
		}
		mApp.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(r.getRequestId(), status, page, hasMore));
	}
}
