/*
 * Starts the tab's stack with the box list. While only that root is shown, back presses and menu
 * requests go to the model's online browser; otherwise they go to the group's normal stack
 * handling.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.os.Bundle;

import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

/**
 * Tab host keeping a stack of child activities whose root is BoxListActivity. Opening a box pushes
 * OnlineBrowserActivity as "online".
 */
public class StorageGroupActivity extends TabGroupActivity {

	/**
	 * Id of the root child; starting it again with this id does not push a second entry.
	 */
	private static final String StorageActivityId = "StorageActivity";

	private AOSModel model = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model = AOSModel.getInstance();

		// Without a model no child is started, so the stack stays empty and back and menu do
		// nothing.
		if (model == null) {
			AppHelper.reloginApp(this);
		} else {
			startChildActivity(StorageActivityId, new Intent(this, BoxListActivity.class));
		}
	}

	@Override
	public void onBackPressed() {
		// With only the root child left, back goes to the model's online browser (the box list).
		if (activities.size() == 1) {
			model.getOnlineBrowser().onBackPressed();
		} else if (activities.size() > 1) {
			super.onBackPressed();
		}
	}

	@Override
	public void openOptionsMenu() {
		// Exceptions from opening the menu are printed and dropped, so the menu request cannot
		// crash the tab.
		try {
			if (activities.size() == 1) {
				model.getOnlineBrowser().openOptionsMenu();
			} else if (activities.size() > 1) {
				super.openOptionsMenu();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
