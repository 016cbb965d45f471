package com.galtero.downloader;

import android.database.Cursor;

import com.galtero.GalteRoApplication;

/**
 * The audio and video links of an issue, as the issue download stored them.
 */
public class MediaLinksDownloader {
	public static final String AUDIO = "audio";
	public static final String VIDEO = "video";

	/**
	 * The issue's link of that type, or null.
	 */
	public static String getLink(int issueId, String type) {
		Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("medialinks",
				new String[] {"url"}, "issueid=? AND type=?", new String[] {String.valueOf(issueId), type},
				null, null, null);
		String url = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return url;
	}

	public static boolean hasAudio(int issueId) {
		return getLink(issueId, AUDIO) != null;
	}

	public static boolean hasVideo(int issueId) {
		return getLink(issueId, VIDEO) != null;
	}
}
