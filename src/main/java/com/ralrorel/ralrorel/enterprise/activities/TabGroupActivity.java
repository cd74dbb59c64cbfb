/*
 * Runs child activities through the LocalActivityManager and records their ids in order, the last
 * id being the one on screen. Starting a child makes its window the content. A child that finishes
 * is destroyed and the previous one comes back, and back finishes the top child unless it is the
 * root.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Keeps a stack of child activities inside one tab. The top child's window is the content.
 */
public class TabGroupActivity extends ActivityGroup {

	/**
	 * Ids in push order, with index 0 as the root; subclasses read its size to decide back and
	 * menu handling.
	 */
	protected ArrayList<String> activities = new ArrayList<String>();

	/**
	 * An id already on the stack is not pushed again; its activity is only shown.
	 */
	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// A null window leaves both the stack and the content unchanged.
		if (window != null) {
			if (!activities.contains(id))
				activities.add(id);
			setContentView(window.getDecorView());
		}
	}

	/**
	 * A finishing child is destroyed and the one below it is shown again. The group itself
	 * finishes only with its last child.
	 */
	@Override
	public void finishFromChild(Activity child) {
		int index = activities.size() - 1;
		// With only the root, or nothing, left, the whole group finishes.
		if (index < 1) {
			finish();
			return;
		}

		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(activities.get(index), true);
		activities.remove(index);

		String lastId = activities.get(index - 1);
		// The previous child is started again with the intent it was started with, and its window
		// becomes the content.
		Intent lastIntent = manager.getActivity(lastId).getIntent();
		Window window = manager.startActivity(lastId, lastIntent);
		setContentView(window.getDecorView());
	}

	@Override
	public void onBackPressed() {
		int size = activities.size();
		// Back on the root does nothing here; the root ends only through finishFromChild.
		if (size > 1)
			getLocalActivityManager().getActivity(activities.get(size - 1)).finish();
	}
}
