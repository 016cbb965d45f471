package com.galtero;

import android.app.Activity;

/**
 * Base of the app's activities: the resumed one is the application's last activity.
 */
public class ManagedActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		GalteRoApplication.getInstance().setLastActivityOnStack(this);
	}
}
