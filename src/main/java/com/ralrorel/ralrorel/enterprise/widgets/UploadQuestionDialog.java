/*
 * Offers overwrite or cancel for an upload through one click listener that serves both buttons.
 * The builder is made in the constructor, and the setters apply to it at once.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.enterprise.R;
import android.util.Log;

public class UploadQuestionDialog {

	private AlertDialog.Builder builder = null;
	private Dialog dialog = null;

	private DialogInterface.OnClickListener dialogClickListener = null;
	private DialogInterface.OnCancelListener dialogCancelListener = null;
	
	private Activity activity = null;

	
	public UploadQuestionDialog(Activity act)
	{
		create(act);
	}
	
	private void create(Activity act)
	{
		this.activity = act;
		
		builder = new AlertDialog.Builder(this.activity);
		builder.setMessage(this.activity.getString(R.string.upload_question));
	}
	
	public UploadQuestionDialog setOnClickListener(DialogInterface.OnClickListener c)
	{
		this.dialogClickListener = c;
		
		// Both buttons share dialogClickListener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		builder.setPositiveButton(activity.getString(R.string.upload_overwrite), dialogClickListener)
			.setCancelable(true)
			
			.setNegativeButton(activity.getString(R.string.upload_cancel), dialogClickListener);
		
		return this;
	}
	
	public UploadQuestionDialog setOnCancelListener(DialogInterface.OnCancelListener c)
	{
		this.dialogCancelListener = c;
		
		builder.setOnCancelListener(dialogCancelListener);
		
		return this;
	}
	
	
	public void show()
	{
		Log.w("UploadQuestionDialog", "show from " + this.activity);
		
		dialog = builder.create();
		dialog.show();
	}
	
	public void show(Activity act)
	{
		// Rebuilds the builder for the new activity and replays the stored listeners, so the
		// dialog can be shown from an activity other than the constructor's.
		create(act);
		setOnClickListener(dialogClickListener);
		setOnCancelListener(dialogCancelListener);
		show();
	}
	
	public void dismiss()
	{
		dialog.dismiss();
	}
}
