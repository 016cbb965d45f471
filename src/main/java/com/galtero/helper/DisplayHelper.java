/*
 * Lazily created singleton that stores the display's pixel size. Both getters return 0 until init
 * is called, and the values stay as they were read until init runs again, for example after a
 * rotation.
 */
package com.galtero.helper;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display size in pixels, read from the activity's display metrics.
 */
public class DisplayHelper {
	private static DisplayHelper instance;
	private int mDisplayWidth, mDisplayHeight;

	public static DisplayHelper getInstance() {
		if (instance == null) {
			instance = new DisplayHelper();
		}
		return instance;
	}

	public void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
	}

	public int getDisplayWidth() {
		return mDisplayWidth;
	}

	public int getDisplayHeight() {
		return mDisplayHeight;
	}
}
