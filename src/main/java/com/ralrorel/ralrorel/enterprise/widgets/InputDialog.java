/*
 * A dialog that shows a message above a text field, built from one of two layouts depending on
 * whether the input is a password. Callers attach OK and Cancel click handlers through the
 * chaining setters, then read the typed text with getResult. The window width is fixed once, at
 * construction, from the screen width.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;

public class InputDialog extends Dialog {

	private String result = null;
	private Context context = null;

	/**
	 * Upper bound for the window width set by adjustSize.
	 */
	private static final int MAXIMUM_DIALOG_WIDTH = 650;
	
	private EditText keyEdit = null;
	private TextView textMessage = null;
 


	public InputDialog(Context _context, final String _title, final String _message, boolean isPassword) {
		super(_context);
		context = _context;
		
		if (isPassword){
			setContentView(R.layout.input_dialog_password);
		} else
			setContentView(R.layout.input_dialog);

		setTitle(_title);

		// Both layouts must provide these two ids, because the views are looked up the same way
		// for either.
		textMessage = (TextView) findViewById(R.id.inputText);
		keyEdit = (EditText) findViewById(R.id.inputEditText);
		textMessage.setText(_message);
		
		adjustSize();
	}

	/**
	 * Width is 92% of the screen width, capped at 650: a 600-wide screen gives 552, a 1280-wide
	 * screen gives 650. Height wraps the content.
	 */
	private void adjustSize() {

		DeviceInfoHelper.reviewScreenProperties(context);
		int width = (int) (DeviceInfoHelper.getScreenWidth() * 0.92);
		if (width > MAXIMUM_DIALOG_WIDTH)
			width = MAXIMUM_DIALOG_WIDTH;
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(this.getWindow().getAttributes());
		lp.width = width;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	/**
	 * The listener replaces the button's click handling, so the dialog stays open unless the
	 * listener closes it.
	 */
	public InputDialog setOkListener(View.OnClickListener _onOk) {

		findViewById(R.id.okButton).setOnClickListener(_onOk);
		return this;
	}

	public InputDialog setCancelListener(View.OnClickListener _onCancel) {
		findViewById(R.id.cancelButton).setOnClickListener(_onCancel);
		return this;
	}

	/**
	 * Reads the edit field on each call, so it returns the current text rather than a stored
	 * value.
	 */
	public String getResult() {
		return keyEdit.getText().toString();
	}
	
	public EditText getKeyEdit(){
		return keyEdit;
	}
}
