package com.galtero.stats;

import android.content.ContentValues;

import com.galtero.GalteRoApplication;

/**
 * Keeps usage events in AuxDB's stats table for the stats system to send.
 */
public class StatsCollector {
	public static final String ADVERTISERS_MENU_OPEN = "advertisersMenuOpen";

	public void reportAdvertisersMenuOpen(int pageId) {
		ContentValues cv = new ContentValues();
		cv.put("name", ADVERTISERS_MENU_OPEN);
		cv.put("pageid", pageId);
		cv.put("time", System.currentTimeMillis());
		GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().insert("stats", null, cv);
	}
}
