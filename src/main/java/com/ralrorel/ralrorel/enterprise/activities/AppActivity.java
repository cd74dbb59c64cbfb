/*
 * Tracks whether the screen is in the foreground. On every resume it registers the outermost
 * activity with the model as the one dialogs attach to.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.Activity;

import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

/**
 * Base of the app's screens. Between onResume and onPause it is visible, and its top-level window
 * (the tab host when it runs inside a tab) is the model's current activity.
 */
public class AppActivity extends Activity {

	private boolean visible = false;

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;

		// Dialogs are built on the current activity, and an embedded child has no window token.
		Activity topActivity = this;
		// Example: a child inside a tab group inside the tab host walks up two parents and
		// registers the tab host.
		while (topActivity.getParent() != null)
			topActivity = topActivity.getParent();
		AOSModel.getInstance().setCurrentActivity(topActivity);
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so isVisibleActivity is already false while the pause
		// runs.
		visible = false;
		super.onPause();
	}

	public boolean isVisibleActivity() {
		return visible;
	}
}
