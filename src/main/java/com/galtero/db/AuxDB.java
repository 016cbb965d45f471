/*
 * SQLite helper for the app's local data. On first open it creates all twelve tables in one pass,
 * and it hands out readable and writable databases to callers elsewhere. Two inner helpers work
 * through the same helper. AmazonIAPDBHelper keeps Amazon purchase requests and receipts by
 * subscription id: a request starts pending with completed 0 and is later replaced by a completed
 * row. GoogleIAPDBHelper reads and deletes Google Play tokens by SKU. Removing an Amazon
 * subscription also decouples its issue authorization data through AuthorizationDB2.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.model.Receipt;
import com.galtero.GoogleIAPHandler;
import com.galtero.downloader.AuthorizationDB2;

import java.util.Date;
import java.util.List;

/**
 * The app's database.
 */
public class AuxDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "aux.db";
	private static final int DB_VERSION = 1;

	private static final String[] CREATE_TABLES = {
		"CREATE TABLE pages (id INTEGER PRIMARY KEY, mid INTEGER, iid INTEGER, sequential_page INTEGER)",
		"CREATE TABLE issueauthdata (authrefid INTEGER PRIMARY KEY, authlogin TEXT)",
		"CREATE TABLE issueauthref (issueid INTEGER UNIQUE, authrefid INTEGER)",
		"CREATE TABLE issuepreviewsettings (issueid INTEGER UNIQUE, previewpages INTEGER, previewbegin INTEGER, regurl TEXT, allowedpayments TEXT)",
		"CREATE TABLE issueauthsubcouple (subId INTEGER, issueId INTEGER UNIQUE)",
		"CREATE TABLE issueorientation (issueid INTEGER, orientation INTEGER, twinid INTEGER)",
		"CREATE TABLE medialinks (issueid INTEGER, type TEXT, url TEXT)",
		"CREATE TABLE wishlist (issueid INTEGER UNIQUE)",
		"CREATE TABLE stats (name TEXT, pageid INTEGER, time INTEGER)",
		"CREATE TABLE amazonrequests (subId INTEGER PRIMARY KEY, issueId INTEGER, completed INTEGER DEFAULT 0, requestxml TEXT, enddate INTEGER)",
		"CREATE TABLE amazonreceipts (subId INTEGER PRIMARY KEY, receiptid TEXT)",
		"CREATE TABLE googlepurchases (sku TEXT PRIMARY KEY, token TEXT)"
	};

	private final AmazonIAPDBHelper mIAPHelper = new AmazonIAPDBHelper();
	private final GoogleIAPDBHelper mGoogleIAPHelper = new GoogleIAPDBHelper();

	public AuxDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet; with DB_VERSION fixed at 1, the tables
	 * above are the whole schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getReadableDB() {
		return getReadableDatabase();
	}

	public SQLiteDatabase getWritableDB() {
		return getWritableDatabase();
	}

	public AmazonIAPDBHelper getIAPHelper() {
		return mIAPHelper;
	}

	public GoogleIAPDBHelper getGoogleIAPHelper() {
		return mGoogleIAPHelper;
	}

	/**
	 * Opens a cursor only to count matching rows, then closes it; a where clause with no
	 * placeholders takes no args.
	 */
	private boolean exists(String table, String where, String... args) {
		Cursor c = getReadableDatabase().query(table, null, where, args, null, null, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	/**
	 * Amazon purchase requests (one a subscription) and the receipts of earlier purchases.
	 */
	public class AmazonIAPDBHelper {
		/**
		 * "Android_12" gives 12.
		 */
		public static int getSubscriptionIdFromSKU(String sku) {
			// With no underscore, lastIndexOf gives -1 and the whole SKU is parsed; any
			// non-numeric tail throws NumberFormatException.
			return Integer.parseInt(sku.substring(sku.lastIndexOf('_') + 1));
		}

		public boolean isSKUMarksAsCompletedPurchase(int subId) {
			return exists("amazonrequests", "subId=? AND completed=1", String.valueOf(subId));
		}

		/**
		 * One ContentValues is reused, which works because each pass overwrites both keys. replace
		 * keeps one receipt per subscription id, so for duplicates the last receipt in the list
		 * wins.
		 */
		public void submitForReSubscription(List<Receipt> receipts) {
			ContentValues cv = new ContentValues();
			for (Receipt receipt : receipts) {
				cv.put("subId", getSubscriptionIdFromSKU(receipt.getSku()));
				cv.put("receiptid", receipt.getReceiptId());
				getWritableDatabase().replace("amazonreceipts", null, cv);
			}
		}

		/**
		 * Returns the stored receipt id for the subscription, or null when there is none.
		 */
		public String isSubscriptionInPurchaseUpdateResponses(int subId) {
			Cursor c = getReadableDatabase().query("amazonreceipts", new String[] {"receiptid"}, "subId=?",
					new String[] {String.valueOf(subId)}, null, null, null);
			String receiptId = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			return receiptId;
		}

		/**
		 * Each receipt's subscription loses both its request row and its receipt row, and
		 * AuthorizationDB2 drops the subscription's link to issue authorization data.
		 */
		public void removeExistingSubscriptions(List<Receipt> receipts) {
			for (Receipt receipt : receipts) {
				int subId = getSubscriptionIdFromSKU(receipt.getSku());
				String[] args = {String.valueOf(subId)};
				getWritableDatabase().delete("amazonrequests", "subId=?", args);
				getWritableDatabase().delete("amazonreceipts", "subId=?", args);
				AuthorizationDB2.decoupleSubscriptionAndIssueAuthData(subId);
			}
		}

		/**
		 * True when any request is still pending (completed 0), whatever its subscription.
		 */
		public boolean isRequestExists() {
			return exists("amazonrequests", "completed=0");
		}

		/**
		 * The one-argument form records a magazine-level request, with issue id -1.
		 */
		public void markRequest(int subId) {
			markRequest(-1, subId);
		}

		public void markRequest(int issueId, int subId) {
			ContentValues cv = new ContentValues();
			cv.put("subId", subId);
			cv.put("issueId", issueId);
			// replace removes any earlier row with this subId, so completed returns to its default
			// 0 and requestxml and enddate become null.
			getWritableDatabase().replace("amazonrequests", null, cv);
		}

		public void deleteRequestId(int subId) {
			// Only a pending row is removed; a completed purchase with the same subId stays.
			getWritableDatabase().delete("amazonrequests", "subId=? AND completed=0", new String[] {String.valueOf(subId)});
		}

		public void markRequestIdAsCompletedPurchase(int subId, int issueId, String requestXml, Date endDate) {
			ContentValues cv = new ContentValues();
			cv.put("subId", subId);
			cv.put("issueId", issueId);
			cv.put("completed", 1);
			cv.put("requestxml", requestXml);
			// The end date is stored as epoch milliseconds, or as NULL when none is given.
			cv.put("enddate", endDate == null ? null : Long.valueOf(endDate.getTime()));
			getWritableDatabase().replace("amazonrequests", null, cv);
		}
	}

	/**
	 * Google Play purchases kept by SKU.
	 */
	public class GoogleIAPDBHelper {
		public SQLiteDatabase getWritableDatabase() {
			return AuxDB.this.getWritableDatabase();
		}

		public GoogleIAPHandler.BuyingSubscriptionResult getPurchaseDataBySKUId(String sku) {
			Cursor c = getReadableDatabase().query("googlepurchases", new String[] {"token"}, "sku=?",
					new String[] {sku}, null, null, null);
			// Wraps the stored token in a BuyingSubscriptionResult, or returns null when the SKU
			// has no row.
			GoogleIAPHandler.BuyingSubscriptionResult result = c.moveToFirst() ? new GoogleIAPHandler.BuyingSubscriptionResult(c.getString(0)) : null;
			c.close();
			return result;
		}

		/**
		 * Works on the database the caller passes in, not on one it opens itself.
		 */
		public void deleteSkuInPurchasesTable(SQLiteDatabase db, String sku) {
			db.delete("googlepurchases", "sku=?", new String[] {sku});
		}
	}
}
