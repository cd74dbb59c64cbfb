/*
 * Gives the tab host the same foreground tracking as AppActivity, and registers the host itself as
 * the model's current activity on every resume.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.TabActivity;

import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

/**
 * Tab host counterpart of AppActivity. It registers itself after super.onResume(), so it replaces
 * whatever the resumed tab children registered.
 */
public class AppTabActivity extends TabActivity {

	private boolean visible = false;

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		// The host has no parent to walk up to, so it registers itself directly.
		AOSModel.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		visible = false;
		super.onPause();
	}

	public boolean isVisibleActivity() {
		return visible;
	}
}
