/*
 * Exercises AmazonIAPListener through PayingAmazonStore, which is registered with the
 * PurchasingService and forwards each response to the listener after rewriting its status or
 * receipts. Every callback appends a string to events, so the tests check both the order and the
 * outcome of user-data, product-data and purchase requests. Most checks follow settle(), because
 * responses arrive only after the looper and background work have run.
 */
package com.galtero;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.galtero.db.AuxDB;
import com.galtero.downloader.AuthorizationDB2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPListenerTest extends AppTestSupport {
	private AmazonIAPListener listener;
	private PayingAmazonStore store;
	/**
	 * Shared log of callback strings in arrival order; a new list is created for each test
	 * instance.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void register() {
		listener = new AmazonIAPListener();
		store = new PayingAmazonStore(listener);
		// The store is registered, not the listener, so every response passes through the store's
		// overrides first.
		PurchasingService.registerListener(app(), store);
	}

	private AmazonIAPListener.IOnUserDataListener userData(final String name) {
		return new AmazonIAPListener.IOnUserDataListener() {
			public void onAmazonUserDataReceived(UserData userData) { events.add(name + " user " + userData.getUserId()); }
			public void onAmazonUserDataFailed() { events.add(name + " user failed"); }
		};
	}

	private AmazonIAPListener.IOnProductDataListener productData(final String name) {
		return new AmazonIAPListener.IOnProductDataListener() {
			public void onAmazonProductDataAvailable(Set<String> skus, ProductDataResponse r) { events.add(name + " data " + skus); }
			public void onAmazonProductDataRequestFailed(Set<String> skus) { events.add(name + " data failed"); }
		};
	}

	private AmazonIAPListener.IOnPurchaseListener purchase(final String name) {
		return new AmazonIAPListener.IOnPurchaseListener() {
			public void onAmazonPurchaseCompleted(String sku, PurchaseResponse r) { events.add(name + " bought " + sku); }
			public void onAmazonPurchaseFailed(String sku) { events.add(name + " failed " + sku); }
		};
	}

	@Test
	public void initializeSyncsPurchaseUpdatesWithTheDatabase() throws Exception {
		AuxDB.AmazonIAPDBHelper db = app().getDatabaseHelper().getIAPHelper();
		// Product 14 is recorded as a completed purchase before the sync, and the last check shows
		// it is still marked.
		db.markRequestIdAsCompletedPurchase(14, 5, "<xml/>", null);
		// Issues 3 and 4 get authorisation strings coupled to subscriptions 15 and 16, so the
		// sync's effect on each coupling can be checked.
		AuthorizationDB2.setIssueAuthorizationString(3, "ann", "pw");
		AuthorizationDB2.coupleSubscriptionAndIssueAuthData(15, 3);
		AuthorizationDB2.setIssueAuthorizationString(4, "bob", "pw");
		AuthorizationDB2.coupleSubscriptionAndIssueAuthData(16, 4);
		// First page of purchase history: a consumable and two subscriptions. The asserts below
		// query the database by the number in each SKU.
		store.receipts = Arrays.asList(
				new Receipt("c1", "Android_11", ProductType.CONSUMABLE, false),
				new Receipt("r12", "Android_12", ProductType.SUBSCRIPTION, false),
				new Receipt("r14", "Android_14", ProductType.SUBSCRIPTION, false));
		// Second page: cancelled receipts for 15 and 16, then an active one for 16. The store
		// marks the first page as having more, so the listener has to ask a second time.
		store.laterPage = Arrays.asList(
				new Receipt("r15", "Android_15", ProductType.SUBSCRIPTION, true),
				new Receipt("r16", "Android_16", ProductType.SUBSCRIPTION, true),
				new Receipt("r16b", "Android_16", ProductType.SUBSCRIPTION, false));
		listener.initializeIAP(userData("first"));
		listener.initializeIAP(userData("second")); // in progress already: not queued
		settle();
		assertEquals(Arrays.asList("first user local-com.solvilor.hotelmanagement"), events);
		assertEquals(2, store.purchaseUpdatesRequests); // the history's two pages
		// Expected results: no entry for the consumable 11 or for 14, r12 for 12, and the later
		// active receipt r16b for 16.
		assertNull(db.isSubscriptionInPurchaseUpdateResponses(11));
		assertEquals("r12", db.isSubscriptionInPurchaseUpdateResponses(12));
		assertNull(db.isSubscriptionInPurchaseUpdateResponses(14));
		assertEquals("r16b", db.isSubscriptionInPurchaseUpdateResponses(16));
		// The cancelled receipt for 15 removes issue 3's authorisation. Issue 4's authorisation,
		// coupled to 16, survives because 16 ends with an active receipt.
		assertNull(AuthorizationDB2.getIssueAuthorizationString(3));
		assertNotNull(AuthorizationDB2.getIssueAuthorizationString(4));
		assertTrue(db.isSKUMarksAsCompletedPurchase(14));

		// After a successful initialisation a new call answers at once from the stored user data,
		// with no settle needed.
		listener.initializeIAP(userData("cached"));
		assertEquals("cached user local-com.solvilor.hotelmanagement", events.get(1));
	}

	@Test
	public void actionsRunInOrderOneAtATime() throws Exception {
		listener.getProductData(Collections.singleton("Android_12"), productData("a"));
		listener.purchase("Android_12", purchase("b"));
		listener.getProductData(Collections.singleton("Android_13"), productData("c"));
		// Three requests are queued before any response arrives, so nothing is reported until the
		// looper runs.
		assertEquals(0, events.size());
		settle();
		// ALREADY_PURCHASED is reported through the completed callback like a success, while
		// INVALID_SKU goes to the failed one.
		store.purchaseStatus = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		listener.purchase("Android_13", purchase("d"));
		settle();
		store.purchaseStatus = PurchaseResponse.RequestStatus.INVALID_SKU;
		listener.purchase("Android_14", purchase("e"));
		settle();
		assertEquals(Arrays.asList("a data [Android_12]", "b bought Android_12", "c data [Android_13]",
				"d bought Android_13", "e failed Android_14"), events);
	}

	@Test
	public void aRequestWithNoIdFailsAndTheQueueMovesOn() throws Exception {
		// Registering null removes the store, so each request gets no id. Each request fails at
		// once and the next queued one starts, which is why no settle precedes the check.
		PurchasingService.registerListener(app(), null);
		listener.getProductData(Collections.singleton("Android_12"), productData("a"));
		listener.purchase("Android_12", purchase("b"));
		listener.initializeIAP(userData("c"));
		assertEquals(Arrays.asList("a data failed", "b failed Android_12", "c user failed"), events);
	}

	@Test
	public void failedAndUnsupportedAnswersTakeTheirPaths() throws Exception {
		// A failed user-data answer reports failure and leaves the listener reset.
		store.userDataStatus = UserDataResponse.RequestStatus.FAILED;
		listener.initializeIAP(userData("a"));
		settle();
		assertEquals(Arrays.asList("a user failed"), events);
		assertTrue(listener.isReset());

		store.userDataStatus = UserDataResponse.RequestStatus.SUCCESSFUL;
		// One FAILED updates answer is followed by a repeat request that succeeds, giving two
		// requests in all.
		store.updatesStatuses.add(PurchaseUpdatesResponse.RequestStatus.FAILED);
		listener.initializeIAP(userData("b"));
		settle();
		assertEquals("b user local-com.solvilor.hotelmanagement", events.get(1));
		assertEquals(2, store.purchaseUpdatesRequests); // asked again

		listener.reset();
		// Queued statuses: two FAILED answers for c, then NOT_SUPPORTED for e. After two failures
		// c reports failure, and the queued purchase d still runs. e fails on its single answer,
		// for 2 + 2 + 1 = 5 requests.
		store.updatesStatuses.addAll(Arrays.asList(PurchaseUpdatesResponse.RequestStatus.FAILED,
				PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED));
		listener.initializeIAP(userData("c")); // fails twice: asked again once
		listener.purchase("Android_12", purchase("d"));
		settle();
		listener.initializeIAP(userData("e")); // not supported
		listener.purchase("Android_12", purchase("f"));
		settle();
		assertEquals(5, store.purchaseUpdatesRequests); // c twice, e once
		assertTrue(listener.isReset());

		// With user data NOT_SUPPORTED, initialisation fails but the purchase queued after it
		// still completes.
		store.userDataStatus = UserDataResponse.RequestStatus.NOT_SUPPORTED;
		listener.initializeIAP(userData("g"));
		listener.purchase("Android_12", purchase("h"));
		settle();
		// The first two entries belong to a and b, so the list is compared from index 2.
		assertEquals(Arrays.asList("c user failed", "d bought Android_12", "e user failed", "f bought Android_12",
				"g user failed", "h bought Android_12"), events.subList(2, events.size()));
	}
}
