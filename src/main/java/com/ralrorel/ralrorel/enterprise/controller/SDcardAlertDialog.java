/*
 * Shows one alert, with a close button, saying no SD card was found, and tracks through the static
 * isShown flag whether one is on screen. The listener setters must run before show(), since show()
 * hands the fields current at that moment to the builder; the click and cancel listeners they
 * create dismiss the dialog and clear isShown. Creating an instance also disables rotation for the
 * activity through the model.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.ralrorel.ralrorel.enterprise.R;

/**
 * Class for display SD card no detection alert
 * 
 */
public class SDcardAlertDialog {
	
    /**
     * Static, so it is shared across instances. While it is true, show() on any instance does
     * nothing until the alert is closed or dismiss() clears it.
     */
    public static boolean isShown = false;
	private AlertDialog.Builder builder = null;
	private Dialog dialog = null;
	private Activity activity = null;
	private DialogInterface.OnClickListener dialogCancelClickListener = null;
	private DialogInterface.OnCancelListener dialogCancelListener = null;
	private DialogInterface.OnDismissListener dialogDismissListener = null;

	private static final int ID_ALERTDIALOG = 1;
	
	protected SDcardAlertDialog(Activity activity) {
		this.activity = activity;
		
		AOSModel model = AOSModel.getInstance();
		model.disableRotation(activity);
		
	}
	
	/**
	 * Without this call the close button gets a null listener, and pressing it does not reset
	 * isShown through this class.
	 */
	public void setCancelOnClickListener(){
		dialogCancelClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();
	             isShown = false;
			}
		};	
	}
	
	public void setOnCancelListener(){
		dialogCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				 dialog.dismiss();
				 isShown = false;
			}
		};
	}
	
	/**
	 * Returns this so it can be chained before show(); the listener is attached to the created
	 * dialog, not the builder.
	 */
	public SDcardAlertDialog setOnDismissListener(final DialogInterface.OnDismissListener dismissListener){
		this.dialogDismissListener = dismissListener;
		return this;
	}
	
	/**
	 * Each call that passes the isShown check builds and shows a new dialog.
	 */
	public void show(){
		if (!isShown) {
			this.builder = new AlertDialog.Builder(this.activity);
			this.builder.setTitle(this.activity.getString(R.string.app_name));
			this.builder.setMessage(this.activity.getString(R.string.sdcard_not_found));
			this.builder.setNegativeButton(this.activity.getString(R.string.close), dialogCancelClickListener);
			this.builder.setOnCancelListener(dialogCancelListener);
			this.dialog = this.builder.create();
			this.dialog.setOnDismissListener(dialogDismissListener);
			this.dialog.show();
			
			isShown = true;
		}
	}
	
	/**
	 * Requires an earlier show() on this instance, since the dialog is created only there.
	 */
	public void dismiss(){
		this.dialog.dismiss();
		isShown = false;
	}

}
