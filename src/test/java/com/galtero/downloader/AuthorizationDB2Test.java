/*
 * Robolectric tests of the static AuthorizationDB2 store, which keeps auth strings for the
 * magazine and for single issues. Equal strings share one issueauthdata row, counted directly
 * through the app's database. Clearing an issue drops a row only once no other issue uses it.
 * Other tests cover subscription coupling, preview settings and copying from an old auth table.
 * Each test expects to start with empty tables, since the row counts are absolute.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationDB2Test {
	private static SQLiteDatabase db() {
		return GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
	}

	/**
	 * The table name is pasted into the SQL. count(*) always gives one row.
	 */
	private static long count(String table) {
		Cursor c = db().rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	/**
	 * Six issue setters and one magazine setter make seven strings. Issues 1 and 2 hold the same
	 * login string, so only six rows result.
	 */
	@Test
	public void storesEachKindOfAuthStringSharingIdenticalRows() {
		AuthorizationDB2.setMagazineAuthorizationString("&mag=1");
		AuthorizationDB2.setIssueAuthorizationString(1, "ann", "pw");
		AuthorizationDB2.setIssueAuthorizationString(2, "ann", "pw");
		AuthorizationDB2.setIssueAuthorizationString(3, "C-7");
		AuthorizationDB2.setIssueAuthorizationStringByReceiptID(4, "r9");
		AuthorizationDB2.setIssueAuthorizationStringRaw(5, "&raw=x");
		AuthorizationDB2.setIssuePrintToDigAuthorizationString(6, "&p2d=y");
		assertEquals("&mag=1", AuthorizationDB2.getMagazineAuthorizationString());
		assertEquals("&reader_login=ann&reader_password=pw", AuthorizationDB2.getIssueAuthorizationString(2));
		assertEquals("&coupon_id=C-7", AuthorizationDB2.getIssueAuthorizationString(3));
		assertEquals("&receipt_id=r9", AuthorizationDB2.getIssueAuthorizationString(4));
		assertEquals("&raw=x", AuthorizationDB2.getIssueAuthorizationString(5));
		assertEquals("&p2d=y", AuthorizationDB2.getIssueAuthorizationString(6));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(7));
		assertEquals(6, count("issueauthdata"));

		// Issue 2 still uses the shared row, so the count stays 6. Clearing issue 2 as well drops
		// it to 5.
		AuthorizationDB2.clearIssue(1);
		assertNull(AuthorizationDB2.getIssueAuthorizationString(1));
		assertEquals("&reader_login=ann&reader_password=pw", AuthorizationDB2.getIssueAuthorizationString(2));
		assertEquals(6, count("issueauthdata"));
		AuthorizationDB2.clearIssue(2);
		assertEquals(5, count("issueauthdata"));

		// Clearing the magazine is expected to remove issue 3's coupon auth too.
		AuthorizationDB2.clearMagazine();
		assertNull(AuthorizationDB2.getMagazineAuthorizationString());
		assertNull(AuthorizationDB2.getIssueAuthorizationString(3));
	}

	@Test
	public void authorizedIssueGroupNeedsTheMagazineRow() {
		AuthorizationDB2.setAuthorizedIssueGroup(new int[] {8, 9});
		assertNull(AuthorizationDB2.getIssueAuthorizationString(8));
		AuthorizationDB2.setMagazineAuthorizationString("&mag=1");
		AuthorizationDB2.setAuthorizedIssueGroup(new int[] {8, 9});
		assertEquals("&mag=1", AuthorizationDB2.getIssueAuthorizationString(9));
	}

	@Test
	public void previewSettingsRoundTrip() {
		// Unknown issues give null. A put then reads back each value in argument order.
		assertNull(AuthorizationDB2.getAuthSettingsForPreview(4));
		AuthorizationDB2.putAuthSettingsForPreview(4, 2, 5, "http://reg", "amazon");
		AuthorizationDB2.AuthorizationSettingsForPreview s = AuthorizationDB2.getAuthSettingsForPreview(4);
		assertEquals(2, s.getPreviewFirstPage());
		assertEquals(5, s.getPreviewNumPages());
		assertEquals("http://reg", s.getRegistrationUrl());
		assertEquals("amazon", s.getAllowedPayments());
	}

	@Test
	public void copiesOldAuthTableGroupingSameCredentials() {
		AuthorizationDB2.copyOldAuthorizationData(); // no auth table: only logged
		db().execSQL("CREATE TABLE auth (issueid INTEGER, login TEXT, password TEXT)");
		// Issues 3 and 4 share one credential pair and so share one row. Issue id 0 becomes the
		// magazine auth, which gives 2 rows in total.
		db().execSQL("INSERT INTO auth VALUES (3, 'ann', 'pw'), (4, 'ann', 'pw'), (0, 'bob', 'x')");
		AuthorizationDB2.copyOldAuthorizationData();
		assertEquals("&reader_login=ann&reader_password=pw", AuthorizationDB2.getIssueAuthorizationString(4));
		assertEquals("&reader_login=bob&reader_password=x", AuthorizationDB2.getMagazineAuthorizationString());
		assertEquals(2, count("issueauthdata"));
	}

	@Test
	public void subscriptionsCoupleDecoupleAndPropagate() {
		AuthorizationDB2.setIssueAuthorizationString(3, "ann", "pw");
		AuthorizationDB2.setIssueAuthorizationString(4, "ann", "pw");
		AuthorizationDB2.setMagazineAuthorizationString("&mag=1");
		AuthorizationDB2.coupleSubscriptionAndIssueAuthData(12, 3);
		AuthorizationDB2.propagateCoupleSubscriptionAndIssueId(new HashSet<Integer>(Arrays.asList(3, 4)));
		assertEquals(2, count("issueauthsubcouple"));
		AuthorizationDB2.decoupleSubscriptionAndIssueAuthData(12);
		assertNull(AuthorizationDB2.getIssueAuthorizationString(3));
		assertNull(AuthorizationDB2.getIssueAuthorizationString(4));
		assertEquals("&mag=1", AuthorizationDB2.getMagazineAuthorizationString());
		AuthorizationDB2.coupleSubscriptionAndIssueAuthData(13, -1);
		AuthorizationDB2.decoupleSubscriptionAndIssueAuthData(13);
		assertNull(AuthorizationDB2.getMagazineAuthorizationString());
		assertEquals(0, count("issueauthsubcouple"));
	}
}
