/*
 * Stores authorization strings, which are query-string fragments such as reader login and
 * password, coupon id or receipt id, in SQLite through the application's database helper. Each
 * distinct string is one issueauthdata row keyed by authrefid, and issueauthref links issue ids to
 * those rows, so many issues can share one string; issue id -1 stands for the whole magazine.
 * Getters join the two tables, while clearIssue removes an issue's link and drops the string once
 * nothing else refers to it. The issueauthsubcouple table ties subscription ids to issue ids so
 * that decoupling a subscription clears the issues it authorized. issuepreviewsettings holds
 * per-issue preview parameters, and copyOldAuthorizationData moves rows from an older auth table
 * into this layout.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AuthorizationDB2 {
	
	/**
	 * Both tables are listed for an implicit join; authDataWhereExpression supplies the join
	 * condition on authrefid.
	 */
	private final static String compoundAuthDBName = "issueauthref , issueauthdata";
	
	private final static String authDataWhereExpression = "issueauthref.issueid=? AND issueauthdata.authrefid=issueauthref.authrefid";
	private final static String[] getAuthorizationString = {"issueauthdata.authlogin AS loginString"};

	/**
	 * Reads the string linked to issue id -1 and returns null unless exactly one row matches,
	 * including when none is stored.
	 */
	public static String getMagazineAuthorizationString(){
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(compoundAuthDBName, getAuthorizationString, authDataWhereExpression,
				new String[] {"-1"}, null, null, null);
		String ret = null;
		cr.moveToFirst();
		if(cr.getCount()==1) {
			ret = cr.getString(0);
		}
		cr.close();
		return ret;
	}

	/**
	 * Looks up only the issue's own link, so an issue covered solely by the magazine string yields
	 * null here.
	 */
	public static String getIssueAuthorizationString(int issueId){
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query(compoundAuthDBName, getAuthorizationString, authDataWhereExpression,
				new String[] {String.valueOf(issueId)}, null, null, null);
		String ret = null;
		cr.moveToFirst();
		if(cr.getCount()==1) {
			ret = cr.getString(0);
		}
		cr.close();
		return ret;
	}
	
	/**
	 * Deletes every link and every stored string in one transaction, not only the magazine entry.
	 */
	public static void clearMagazine() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.beginTransaction();
		db.delete("issueauthref", null, null);
		db.delete("issueauthdata", null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	private final static String clearIssue_where1 = "issueid=?";
	private final static String clearIssue_where2 = "authrefid=?";
	private final static String clearIssue_where3 = "authrefid=?";

	private final static String[] clearIssue_cols1 = {"authrefid"};
	private final static String[] clearIssue_cols2 = {"count()"};
	
	public static void clearIssue(int issueId) {
		// Here we will try to remove authentication data from reference table.
		// then we will check if any other issues have been linked to this record
		// and will remove the associated auth data if no more issues were linked
		// to it.
		String[] issueIdArg = {String.valueOf(issueId)};
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("issueauthref", clearIssue_cols1, clearIssue_where1, issueIdArg,
				null, null, null);
		cr.moveToFirst();
		boolean isRefTableClear = false;
		int refId = 0;
		// With no link for the issue, refId stays unused and the method returns without changes.
		if(cr.getCount() == 1) {
			refId = cr.getInt(0);
			isRefTableClear = true;
		}
		cr.close();
		if(isRefTableClear) {
			// If we can remove the reference
			db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.delete("issueauthref", clearIssue_where1, issueIdArg);
			db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
			cr = db.query("issueauthref", clearIssue_cols2, clearIssue_where3,
					new String[] {String.valueOf(refId)}, null, null, null);
			cr.moveToFirst();
			// count() always yields one row, giving how many issues still share refId; e.g. issues
			// 5 and 7 share ref 3, clearing 5 leaves a count of 1 and the data row stays.
			boolean isDataTableClear = (cr.getInt(0) == 0);
			cr.close();
			if(isDataTableClear) {
				// We can remove the data associated with the reference
				db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				db.delete("issueauthdata", clearIssue_where2, new String[] {String.valueOf(refId)});
			}
		}
	}
	
	/**
	 * Links every given issue to the string the magazine entry (-1) points to, and writes nothing
	 * when no single magazine link exists; e.g. magazine ref 4 and issues {10, 11} give rows (10,
	 * 4) and (11, 4).
	 */
	public static void setAuthorizedIssueGroup(int[] issueIds) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("issueauthref", new String[] {"authrefid"}, "issueid=-1",
				null, null, null, null);
		cr.moveToFirst();
		long refId = -1;
		if(cr.getCount() == 1) {
			refId = cr.getLong(0);
		}
		cr.close();
		if(refId >=  0) {
			ContentValues cv = new ContentValues();
			db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
			db.beginTransaction();
			for(int c = 0; c < issueIds.length; c++) {
				// The ContentValues object is reused, so clearing it keeps keys from one row out
				// of the next.
				cv.clear();
				cv.put("issueid", issueIds[c]);
				cv.put("authrefid", refId);
				db.replace("issueauthref", null, cv);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	private final static String getAuthSettingsForPreview_where = "issueid=?";
	private final static String[] getAuthSettingsForPreview_fields = {"previewpages", "previewbegin", "regurl", "allowedpayments"};
	
	public static class AuthorizationSettingsForPreview {
		private int mIssueId;
		private int mPreviewFirstPage, mPreviewNumPages;
		private String mRegistrationUrl;
		private String mAllowedPayments;

		public AuthorizationSettingsForPreview(int issueId, int previewFirstPage, int previewNumPages, String registrationUrl, String allowedPayments) {
			mIssueId = issueId;
			mPreviewFirstPage = previewFirstPage;
			mPreviewNumPages = previewNumPages;
			mRegistrationUrl = registrationUrl;
			mAllowedPayments = allowedPayments;
		}

		public int getIssueId() {
			return mIssueId;
		}

		public int getPreviewFirstPage() {
			return mPreviewFirstPage;
		}

		public int getPreviewNumPages() {
			return mPreviewNumPages;
		}

		public String getRegistrationUrl() {
			return mRegistrationUrl;
		}

		public String getAllowedPayments() {
			return mAllowedPayments;
		}
	}
	
	/**
	 * The fields array lists pages before begin, so index 1 is the first page and index 0 the page
	 * count; returns null unless exactly one row exists.
	 */
	public static AuthorizationSettingsForPreview getAuthSettingsForPreview(int issueId) {
		AuthorizationSettingsForPreview result = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = db.query("issuepreviewsettings", getAuthSettingsForPreview_fields,
				getAuthSettingsForPreview_where, new String[] {String.valueOf(issueId)}, null, null, null);
		cr.moveToFirst();
		if(cr.getCount() == 1) {
			result = new AuthorizationSettingsForPreview(
					issueId,
					cr.getInt(1), // previewFirstPage
					cr.getInt(0), // previewNumPages
					cr.getString(2), // Registration URL
					cr.getString(3)); // Allowed payments
		}
		cr.close();
		return result;
	}
	
	public static void putAuthSettingsForPreview(int issueId, int previewFirstPage, int previewNumPages,
			String registrationUrl, String allowedPayments) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		cv.put("issueid", issueId);
		cv.put("previewpages", previewNumPages);
		cv.put("previewbegin", previewFirstPage);
		cv.put("regurl", registrationUrl);
		cv.put("allowedpayments", allowedPayments);
		// replace inserts the row or substitutes it for an existing row that conflicts on a unique
		// key.
		db.replace("issuepreviewsettings", null, cv);
	}

	// Values putter methods
	
	public static void setMagazineAuthorizationString(String magAuthString) {
		// -1 is the issue id the getters, setAuthorizedIssueGroup and decoupling treat as the
		// magazine-wide entry.
		putAuthString(-1, magAuthString);
	}
	
	public static void setIssuePrintToDigAuthorizationString(int issueId, String varString) {
		putAuthString(issueId, varString);
	}
	
	public static void setIssueAuthorizationString(int issueId, String login, String password) {
		// Identical login and password pairs produce the same string, so putAuthString maps them
		// to one shared data row.
		String authString = "&reader_login=" + login + "&reader_password=" + password;
		putAuthString(issueId, authString);
	}

	public static void setIssueAuthorizationString(int issueId, String couponId) {
		String authString = "&coupon_id=" + couponId;
		putAuthString(issueId, authString);
	}

	public static void setIssueAuthorizationStringRaw(int issueId, String rawAuthString) {
		putAuthString(issueId, rawAuthString);
	}

	public static void setIssueAuthorizationStringByReceiptID(int issueId, String receiptId) 
	{
		String authString = "&receipt_id=" + receiptId;
		putAuthString(issueId, authString);
	}	
	
	/**
	 * Reuses the data row whose text matches exactly, or inserts a new one and takes its row id as
	 * authrefid, then links the issue to it.
	 */
	private static void putAuthString(int issueId, String authString) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = db.query("issueauthdata", new String[]{"authrefid"}, "authlogin=?",
				new String[] {authString}, null, null, null);
		long authRefId = 0;
		ContentValues cv = new ContentValues();
		cr.moveToFirst();
		boolean isExistingData = false;
		// If several rows hold the same string, the first row's id is used.
		if(cr.getCount() > 0) {
			authRefId = cr.getLong(0);
			isExistingData = true;
		}
		cr.close();
		if(!isExistingData) {
			cv.put("authlogin", authString);
			authRefId = db.insert("issueauthdata", null, cv);
		}
		cv.clear();
		cv.put("authrefid", authRefId);
		cv.put("issueid", issueId);
		db.replace("issueauthref", null, cv);
	}
	
	private final static String[] copyOldAuthorizationData_fields = {
		"issueid", "login", "password"
	};
	
	/**
	 * Groups old rows by the login/password string they build, so each distinct credential becomes
	 * one data row; issue ids of zero or below are stored as -1, the magazine entry.
	 */
	public static void copyOldAuthorizationData() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = null;
		ContentValues cv = new ContentValues();
		HashMap<String, ArrayList<Integer>> intermediateStorage = new HashMap<String, ArrayList<Integer>>();
		
		try {
			cr = db.query("auth", copyOldAuthorizationData_fields, null, null, null, null, null);
			if(cr.getCount() > 0) {
				cr.moveToFirst();
				do {
					int issueId = cr.getInt(0);
					String login = cr.getString(1);
					String password = cr.getString(2);
					String authString = "&reader_login=" + login + "&reader_password=" + password;
					if(!intermediateStorage.containsKey(authString)) {
						intermediateStorage.put(authString, new ArrayList<Integer>());
					}
					ArrayList<Integer> issueIds = intermediateStorage.get(authString);
					if(issueId > 0) {
						issueIds.add(issueId);
					} else {
						issueIds.add(-1);
					}
				} while(cr.moveToNext());
			}
			cr.close();
			
			db.beginTransaction();
			Iterator<String> intermediateStorageIter = intermediateStorage.keySet().iterator();
			while(intermediateStorageIter.hasNext()) {
				String authString = intermediateStorageIter.next();
				cv.clear();
				cv.put("authlogin", authString);
				// replace returns the new row's id, used as authrefid for every issue in this
				// group.
				long authRefId = db.replace("issueauthdata", null, cv);
				Iterator<Integer> subIterator = intermediateStorage.get(authString).iterator();
				while(subIterator.hasNext()) {
					int issueId = subIterator.next().intValue();
					cv.clear();
					cv.put("authrefid", authRefId);
					cv.put("issueid", issueId);
					db.replace("issueauthref", null, cv);
				}
			}
			db.setTransactionSuccessful();
		} catch(SQLiteException sqle) {
			Log.w("AuthorizationDB2", "Conversion error");
		} finally {
			// Closes the cursor only when an exception struck before the normal close.
			if(cr != null && !cr.isClosed()) {
				cr.close();
			}
			// The check covers errors thrown before beginTransaction, when no transaction is open.
			if(db.inTransaction()) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Records which issue a subscription authorized; acquireReference and releaseReference keep
	 * the database object open for the duration of the call.
	 */
	public static void coupleSubscriptionAndIssueAuthData(int subscriptionId, int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		db.acquireReference();
		cv.put("subId", subscriptionId);
		cv.put("issueId", issueId);
		db.replace("issueauthsubcouple", null, cv);
		db.releaseReference();
	}
	
	/**
	 * Reads the coupled issue ids before deleting the couplings, then clears each issue's auth
	 * data; a negative id goes to clearMagazine, which wipes all stored authorization.
	 */
	public static void decoupleSubscriptionAndIssueAuthData(int subscriptionId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		boolean found = true;
		int issueIds[] = null;
		db.acquireReference();
		Cursor cr = db.query("issueauthsubcouple", new String[] {"issueId"}, "subId=" + subscriptionId,
				null, null, null, null);
		cr.moveToFirst();
		found = cr.getCount() > 0;
		if(found) {
			issueIds = new int[cr.getCount()];
			int c = 0;
			do {
				issueIds[c] = cr.getInt(0);
				c++;
			} while(cr.moveToNext());
		}
		cr.close();
		db.delete("issueauthsubcouple", "subId=" + subscriptionId, null);
		db.releaseReference();
		if(found) {
			// Negative issue ids stand for the magazine-wide authorization
			for(int i = 0; i < issueIds.length; i++) {
				if(issueIds[i] < 0) {
					clearMagazine();
				} else {
					clearIssue(issueIds[i]);
				}
			}
		}
	}
	
	/**
	 * Finds a subscription already coupled to any given issue and couples all of them to it; e.g.
	 * issues {3, 8} with 3 coupled to subscription 12 write (12, 3) and (12, 8). With several
	 * matches the first returned row wins, and with none nothing is written.
	 */
	public static void propagateCoupleSubscriptionAndIssueId(Set<Integer> issueIds) {
		StringBuilder whereBuilder = new StringBuilder("issueId IN ( ");
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		int propagatedSubId = -1;
		
		Integer[] issueIdArray = new Integer[issueIds.size()];
		{
			int i;
			issueIds.toArray(issueIdArray);
			for(i = 0; i < issueIdArray.length; i++) {
				// Ids are appended directly as integers, building e.g. "issueId IN ( 3, 8)".
				whereBuilder.append(issueIdArray[i].intValue());
				if(i < issueIdArray.length - 1) {
					whereBuilder.append(", ");
				}
			}
		}
		whereBuilder.append(')');
		
		db.acquireReference();
		Cursor cr = db.query("issueauthsubcouple", new String[]{"subId"}, whereBuilder.toString(),
				null, null, null, null);
		cr.moveToFirst();
		if(cr.getCount() > 0) {
			propagatedSubId = cr.getInt(0);
		}
		cr.close();
		
		if(propagatedSubId >= 0) {
			db.beginTransaction();
			for(int i = 0; i < issueIdArray.length; i++) {
				cv.clear();
				cv.put("subId", propagatedSubId);
				cv.put("issueId", issueIdArray[i]);
				db.replace("issueauthsubcouple", null, cv);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		db.releaseReference();
	}
}
