/*
 * Asks the user, when an uploaded file already exists, whether to overwrite, rename or cancel. The
 * setters only store listeners and the file name, and show builds a fresh AlertDialog from them
 * each time, so values set after show reach only the next show.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.enterprise.R;
import android.util.Log;

public class UploadConfirmationDialog {

	private AlertDialog.Builder builder = null;
	private Dialog dialog = null;

	private DialogInterface.OnClickListener dialogOverwriteClickListener = null; 
	private DialogInterface.OnClickListener dialogRenameClickListener = null; 
	private DialogInterface.OnClickListener dialogCancelClickListener = null;
	private DialogInterface.OnCancelListener dialogCancelListener = null;
	private DialogInterface.OnDismissListener dialogDismissListener = null;
	
	private Activity activity = null;
	
	/**
	 * Substituted into the upload_confirmation format string; stays empty unless setFileName runs
	 * before show.
	 */
	private String fileName = "";
	
	public UploadConfirmationDialog(Activity act)
	{
		this.activity = act;
	}
	
	public UploadConfirmationDialog setOverwriteOnClickListener(DialogInterface.OnClickListener c)
	{
		this.dialogOverwriteClickListener = c;
		
		return this;
	}
	
	public UploadConfirmationDialog setRenameOnClickListener(DialogInterface.OnClickListener c)
	{
		this.dialogRenameClickListener  = c;
	
		return this;
	}
	
	public UploadConfirmationDialog setCancelOnClickListener(DialogInterface.OnClickListener c)
	{
		this.dialogCancelClickListener = c;
		
		return this;
	}

	public UploadConfirmationDialog setOnCancelListener(DialogInterface.OnCancelListener c)
	{
		this.dialogCancelListener = c;

		return this;
	}

	public UploadConfirmationDialog setOnDismissListener(DialogInterface.OnDismissListener c)
	{
		this.dialogDismissListener = c;

		return this;
	}
	
	
	public void show()
	{
		Log.w("UploadConfirmationDialog", "show from " + this.activity);
		
		builder = new AlertDialog.Builder(this.activity);
		
		builder.setTitle(activity.getString(R.string.upload_file_exists));
		builder.setMessage(String.format(activity.getString(R.string.upload_confirmation), fileName));
		
		// Overwrite, rename and cancel map to the positive, neutral and negative buttons; a null
		// listener still gives a button that just closes the dialog.
		builder.setPositiveButton(activity.getString(R.string.upload_overwrite), dialogOverwriteClickListener)
			.setCancelable(true)
			
			.setNeutralButton(activity.getString(R.string.upload_rename), dialogRenameClickListener)
			
			.setNegativeButton(activity.getString(R.string.upload_cancel), dialogCancelClickListener);
		
		// Cancelling, as with the back key, goes to dialogCancelListener; the dismiss listener is
		// set on the created dialog and fires on every close, button presses included.
		builder.setOnCancelListener(dialogCancelListener);
		
		dialog = builder.create();

		dialog.setOnDismissListener(dialogDismissListener);
		dialog.show();
	}
	
	public void dismiss()
	{
		// dialog is null until show has run, so calling dismiss earlier throws
		// NullPointerException.
		dialog.dismiss();
	}



	public void setFileName(String fileName) {

		this.fileName = fileName;

	}

	public String getFileName()
	{
		return fileName;
	}
}
