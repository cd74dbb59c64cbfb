/*
 * Factory whose dialogs are handed back from onCreateDialog, so the activity owns and shows them.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.enterprise.R;

/**
 * Builds dialogs for onCreateDialog, so they are returned, not shown.
 */
public class DialogCreater {

	/**
	 * Asks whether an edited file should be uploaded back.
	 */
	public static Dialog createUploadFileDialog(Context context, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		// Either listener may be null; that button then only dismisses the dialog.
		return new AlertDialog.Builder(context)
			.setMessage(R.string.confirmation_upload)
			.setPositiveButton(R.string.yes, yesListener)
			.setNegativeButton(R.string.no, noListener)
			.create();
	}
}
