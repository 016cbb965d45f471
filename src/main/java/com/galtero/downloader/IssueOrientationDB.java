package com.galtero.downloader;

import android.content.Context;
import android.database.Cursor;

import com.galtero.GalteRoApplication;

/**
 * Issues published twice, once a screen orientation: maps an issue to its twin for the current
 * orientation.
 */
public class IssueOrientationDB {
	public static int getIssueIdByOrientation(int issueId, Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("issueorientation",
				new String[] {"twinid"}, "issueid=? AND orientation=?",
				new String[] {String.valueOf(issueId), String.valueOf(orientation)}, null, null, null);
		int result = c.moveToFirst() ? c.getInt(0) : issueId;
		c.close();
		return result;
	}
}
