/*
 * Reports whether an issue is on the wishlist: true when the wishlist table holds a row with that
 * issue id, false otherwise.
 */
package com.galtero;

import android.database.Cursor;

/**
 * Per-issue wishlist flags, kept in AuxDB's wishlist table.
 */
public class IssueWishlistFlags {
	public boolean getFlag(int issueId) {
		Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("wishlist",
				new String[] {"issueid"}, "issueid=?", new String[] {String.valueOf(issueId)}, null, null, null);
		boolean flag = c.getCount() > 0;
		c.close();
		return flag;
	}
}
