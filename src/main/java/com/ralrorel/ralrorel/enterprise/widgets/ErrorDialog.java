/*
 * Shows an error alert with a single OK button, on the activity's parent when it has one. The text
 * comes either from the AOSError through AppHelper or from a fixed string.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.lanlenex.enterprise.AOSError;

/**
 * Modal error boxes. A child of a tab group has no window token of its own, so the box is built
 * on its parent when there is one.
 */
public class ErrorDialog {

	public static void ShowError(Activity activity, AOSError error) {
		ShowError(activity, error, null);
	}

	/**
	 * The listener, if any, is called when OK is pressed.
	 */
	public static void ShowError(Activity activity, AOSError error, DialogInterface.OnClickListener okListener) {
		// The owner is also the context for building the message text.
		Activity owner = getOwner(activity);
		show(owner, AppHelper.generateMessageFromError(owner, error), okListener);
	}

	public static void ShowOopsError(Activity activity) {
		Activity owner = getOwner(activity);
		show(owner, owner.getString(R.string.oops3dot), null);
	}

	private static Activity getOwner(Activity activity) {
		// Goes up one level only: a child nested two levels deep uses its direct parent.
		return activity.getParent() != null ? activity.getParent() : activity;
	}

	private static void show(Activity owner, String message, DialogInterface.OnClickListener okListener) {
		// Shown at once, unlike the DialogCreater dialogs; a null listener only dismisses.
		new AlertDialog.Builder(owner)
			.setTitle(R.string.error)
			.setMessage(message)
			.setPositiveButton(R.string.ok, okListener)
			.show();
	}
}
