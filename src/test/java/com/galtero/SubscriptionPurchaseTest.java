/*
 * Robolectric tests that buy subscriptions through SubscriptionActivity or
 * SubscriptionQuestionnaireAndBuyProcessor and then check the toast, the AuthorizationDB2 strings,
 * the database tables and the last request recorded by server. The AMAZON installer package picks
 * the Amazon path, which pays only when PayingAmazonStore is registered as the purchasing
 * listener. The GOOGLE package picks the Google path, whose result is set by
 * GooglePlayApp.responseCode. Purchases finish asynchronously, so each test polls with waitFor
 * before it asserts.
 */
package com.galtero;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.amazon.device.iap.PurchasingService;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.ISubscriptionCallback;
import com.galtero.downloader.SubscriptionQuestionnaireAndBuyProcessor.UnsuccessfulPurchaseReason;
import com.galtero.downloader.SubscriptionsDownloader.Subscription;
import com.solvilor.hotelmanagement.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseTest extends AppTestSupport {
	/** Test code only: the app with a Google Play handler that answers the given response code. */
	public static class GooglePlayApp extends GalteRoApplication {
		/**
		 * Read by every purchase: 0 means paid, and any other value is passed on as the failure
		 * code. It is static and outlives a test, so each Google test sets it before opening the
		 * activity.
		 */
		static int responseCode = 0;

		/**
		 * Unlike the stub handler, which posts BILLING_UNAVAILABLE, this answers at once on the
		 * caller's thread. The token is "token-" plus the SKU, so subscription 12 yields
		 * "token-android_12".
		 */
		@Override public GoogleIAPHandler getGoogleInAppPurchaseHandler() {
			return new GoogleIAPHandler(this) {
				@Override public void purchase(Activity activity, String skuId, String itemType, IOGoogleIAPSubscriptionPurchaseListener listener) {
					listener.onGoogleIAPSubscriptionPurchased(responseCode == 0, responseCode, new BuyingSubscriptionResult("token-" + skuId));
				}
			};
		}
	}

	/**
	 * Installer package names. open() receives them to choose the store path.
	 */
	private static final String GOOGLE = "com.android.vending", AMAZON = "com.amazon.venezia";

	/**
	 * The Amazon path is expected to use this UUID as both reader login and password.
	 */
	private static String uuid() {
		return app().getApplicationUUID();
	}

	/**
	 * The where text is pasted into the SQL unchanged. A count query always returns exactly one
	 * row, so moveToFirst needs no check.
	 */
	private static long rows(String table, String where) {
		Cursor c = app().getDatabaseHelper().getReadableDB().rawQuery("SELECT count(*) FROM " + table + " WHERE " + where, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	/**
	 * Returns null when nothing was posted; otherwise the most recent import body.
	 */
	private static String lastImport() {
		List<String> imports = server.getImports();
		return imports.isEmpty() ? null : imports.get(imports.size() - 1);
	}

	/**
	 * Button 0 for issue 5 buys subscription 21. Afterwards the issue is coupled to it, and the
	 * Amazon request is stored as completed with its receipt token.
	 */
	@Test
	public void amazonPaidPurchaseImportsAndStoresTheAuth() throws Exception {
		PurchasingService.registerListener(app(), new PayingAmazonStore(app().getAmazonPurchasesObserver()));
		final SubscriptionActivity a = SubscriptionActivityTest.open(5, AMAZON);
		SubscriptionActivityTest.button(a, 0).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals(a.getString(R.string.subscription_complete), ShadowToast.getTextOfLatestToast());
		assertEquals("&reader_login=" + uuid() + "&reader_password=" + uuid(), AuthorizationDB2.getIssueAuthorizationString(5));
		assertEquals(1, rows("issueauthsubcouple", "subId=21 AND issueId=5"));
		assertEquals(1, rows("amazonrequests", "subId=21 AND completed=1 AND requestxml LIKE '%<purchase_token>receipt-%'"));
	}

	/**
	 * The receipt id joins the stub's user id ("local-" plus the package name) with a receipt
	 * ending in the stub RequestId text "request-N", hence the digit pattern.
	 */
	@Test
	public void amazonReceiptSubscriptionAuthorisesTheMagazine() throws Exception {
		PurchasingService.registerListener(app(), new PayingAmazonStore(app().getAmazonPurchasesObserver()));
		final SubscriptionActivity a = SubscriptionActivityTest.open(-1, AMAZON);
		SubscriptionActivityTest.button(a, 1).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertTrue(AuthorizationDB2.getMagazineAuthorizationString().matches("&receipt_id=local-com.solvilor.hotelmanagement!!receipt-request-[0-9]+"));
		assertEquals(1, rows("amazonrequests", "subId=13 AND completed=1 AND enddate > 0"));
	}

	/**
	 * Without PayingAmazonStore, the stub PurchasingService's only purchase answer is FAILED. The
	 * request row must then be gone and issue 5 left without auth.
	 */
	@Test
	public void amazonUnpaidPurchaseFailsAndDropsTheRequest() throws Exception {
		final SubscriptionActivity a = SubscriptionActivityTest.open(5, AMAZON);
		SubscriptionActivityTest.button(a, 0).performClick();
		assertTrue(waitFor(() -> ShadowToast.showedToast(a.getString(R.string.subscription_unsuccessful, "FAILED"))));
		assertEquals(0, rows("amazonrequests", "subId=21"));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(5));
	}

	/**
	 * The password holds all four XML-special characters. The posted XML must carry them escaped,
	 * while the stored auth string keeps them raw.
	 */
	@Test
	@Config(application = GooglePlayApp.class)
	public void googlePaidPurchasePostsTheQuestionnaireEscaped() throws Exception {
		GooglePlayApp.responseCode = 0;
		shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.com", "com.google"));
		final SubscriptionActivity a = SubscriptionActivityTest.open(-1, GOOGLE);
		SubscriptionActivityTest.button(a, 0).performClick();
		// Children 0 and 1 are the e-mail and password inputs. The spinner positions chosen at 3
		// and 4 are expected to post US and Texas.
		LinearLayout f = SubscriptionActivityTest.fields(ShadowDialog.getLatestDialog());
		((EditText) f.getChildAt(0)).setText("ann@example.com");
		((EditText) f.getChildAt(1)).setText("p<\"'>w");
		((Spinner) f.getChildAt(3)).setSelection(4);
		((Spinner) f.getChildAt(4)).setSelection(3);
		ShadowDialog.getLatestDialog().findViewById(R.id.questionnaire_subscribebutton).performClick();
		assertTrue(waitFor(a::isFinishing));
		String posted = lastImport();
		assertTrue(posted, posted.contains("<password>p&lt;&quot;&apos;&gt;w</password>"));
		assertTrue(posted.contains("<country>US</country>") && posted.contains("<state>Texas</state>"));
		assertTrue(posted.contains("<purchase_token>token-android_12</purchase_token>"));
		assertTrue(posted.contains("<amazon_client_user_id>ann@example.com</amazon_client_user_id>"));
		assertEquals("&reader_login=ann@example.com&reader_password=p<\"'>w", AuthorizationDB2.getIssueAuthorizationString(-1));
		assertEquals(1, rows("issueauthsubcouple", "subId=12 AND issueId=-1"));
	}

	/**
	 * Code 3 must be reported as FAILED and codes 4 and 2 as INVALID_SKUID. After each failure the
	 * kept purchase for android_21 must be deleted.
	 */
	@Test
	@Config(application = GooglePlayApp.class)
	public void googleUnpaidPurchaseFailsAndDropsTheKeptPurchase() throws Exception {
		int[] codes = {4, 2, 3};
		for (int code : codes) {
			GooglePlayApp.responseCode = code;
			// INSERT OR REPLACE lets each loop pass put the old token back even if a row is still
			// there.
			sql("INSERT OR REPLACE INTO googlepurchases (sku, token) VALUES ('android_21', 'old')");
			final SubscriptionActivity a = SubscriptionActivityTest.open(5, GOOGLE);
			final String reason = code == 3 ? "FAILED" : "INVALID_SKUID";
			SubscriptionActivityTest.button(a, 0).performClick();
			assertTrue(waitFor(() -> a.getString(R.string.subscription_unsuccessful, reason).equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(0, rows("googlepurchases", "sku='android_21'"));
		}
	}

	/**
	 * Names of the callback methods called so far. JUnit makes a new instance per test, so the
	 * list starts empty in each test.
	 */
	private final List<String> outcomes = new ArrayList<String>();

	/**
	 * A dynamic proxy that records each called method's name and answers every call with TRUE.
	 */
	private ISubscriptionCallback recorder() {
		return (ISubscriptionCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISubscriptionCallback.class},
				(proxy, method, args) -> { outcomes.add(method.getName()); return Boolean.TRUE; });
	}

	@Test
	public void restoreAndGivenRequestStoreTheAuth() throws Exception {
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), AMAZON);
		waitForIssueList();
		// Constructing the processor starts the purchase. Completion shows only through the
		// recorder.
		new SubscriptionQuestionnaireAndBuyProcessor(5, 21, "receipt-7", recorder());
		assertTrue(waitFor(() -> outcomes.contains("onSubscriptionComplete")));
		String expected = "&reader_login=" + uuid() + "&reader_password=" + uuid();
		assertEquals(expected, AuthorizationDB2.getIssueAuthorizationString(5));
		assertTrue(lastImport().contains("<purchase_token>receipt-7</purchase_token>"));
		assertEquals(1, rows("amazonrequests", "subId=21 AND completed=1"));

		// The saved request is replayed after clearing the auth, so only the replay can restore
		// it.
		String request = lastImport();
		AuthorizationDB2.clearIssue(5);
		// With pass set to "0" the replay must leave issue 5 unauthorised. There is no callback to
		// wait on, so settle() gives it time.
		new SubscriptionQuestionnaireAndBuyProcessor(5, 21, "local", null, request.replaceFirst("pass=\"[0-9a-f]+\"", "pass=\"0\""));
		settle();
		assertNull(AuthorizationDB2.getIssueAuthorizationString(5));
		new SubscriptionQuestionnaireAndBuyProcessor(5, 21, "local", null, request);
		assertTrue(waitFor(() -> AuthorizationDB2.getIssueAuthorizationString(5) != null));
		assertEquals(expected, AuthorizationDB2.getIssueAuthorizationString(5));
	}

	@Test
	public void anErrorAnswerReachesTheCallback() throws Exception {
		app().getPackageManager().setInstallerPackageName(app().getPackageName(), AMAZON);
		// Subscription 99 is expected to draw an error answer, which must reach onReceiveError and
		// authorise nothing.
		new SubscriptionQuestionnaireAndBuyProcessor(5, 99, "receipt-7", recorder());
		assertTrue(waitFor(() -> outcomes.contains("onReceiveError")));
		assertFalse(outcomes.contains("onSubscriptionComplete"));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(5));
	}
}
