package com.galtero.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvilor.hotelmanagement.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Navigation bar of the page screens; when animated it hides after its orientation's delay.
 */
public class PageNavigator extends LinearLayout {
	private final Runnable mHide = new Runnable() {
		@Override public void run() {
			setVisibility(GONE);
		}
	};

	public PageNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimated(int orientation, boolean animated) {
		removeCallbacks(mHide);
		if (animated) {
			postDelayed(mHide, getResources().getInteger(orientation == Configuration.ORIENTATION_PORTRAIT
					? R.integer.portrait_menu_autohide : R.integer.landscape_menu_autohide));
		}
	}

	/**
	 * The hosting activity's extras.
	 */
	public Map<String, Object> getState() {
		HashMap<String, Object> state = new HashMap<String, Object>();
		Bundle extras = ((Activity) getContext()).getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				state.put(key, extras.get(key));
			}
		}
		return state;
	}

	/**
	 * Ends the activity with the issue id and the page id (the given one, else the state's).
	 */
	public static void backToPages(Activity activity, Map<String, Object> state, boolean animated, Integer pageId) {
		Intent result = new Intent();
		result.putExtra("issueId", (Integer) state.get("issueId"));
		result.putExtra("pageId", pageId != null ? pageId : (Integer) state.get("pageId"));
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
		if (!animated) {
			activity.overridePendingTransition(0, 0);
		}
	}
}
