/*
 * Builds the sign-in form, registers itself with the login controller and starts a login, either
 * from the button or automatically from saved credentials. The controller calls OnStateChanged,
 * which enables or disables the inputs or finishes the screen. For that to work, setLoginActivity
 * must run before any Login call.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.DeviceInfoHelper;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.enterprise.listeners.StateListener;
import com.ralrorel.ralrorel.enterprise.widgets.StretchPanel;

/**
 * Sign-in screen. LoginController reports every state change here; on success it has already
 * started the tabs, so this screen only finishes.
 */
public class LoginActivity extends AppActivity implements StateListener {

	private AOSModel model = null;

	private EditText loginEditText = null;
	private EditText passwordEditText = null;
	private Button loginButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		model = AOSModel.getInstance(getApplicationContext());

		// Both layouts must hold every id looked up below, or those lookups return null.
		if (model.getUIHelper().isTablet(this))
			setContentView(R.layout.login_tablet);
		else
			setContentView(R.layout.login);

		// The frame keeps its size while the keyboard is shown; it is recomputed when a rotation
		// recreates the screen.
		TabletUIHelper.Size frameSize = model.getUIHelper().getMaximumLoginFrameSize(this);
		StretchPanel stretchedPanel = (StretchPanel) findViewById(R.id.stretchedPanel);
		stretchedPanel.setMaxChildWidth(frameSize.width);
		stretchedPanel.setMaxChildHeight(frameSize.height);
		stretchedPanel.setRealHeight(DeviceInfoHelper.getScreenHeight());

		// signOut cleared every listener list, so the controllers must register again before the
		// login controller can hear a result.
		if (model.getRestoreMode() == AOSModel.AppRestoreMode.LOGIN)
			model.initControllers();
		// Registered before any Login call below, including the automatic one at the end, so the
		// very first state change reaches this screen.
		model.getLoginController().setLoginActivity(this);
		model.refreshSettings();

		loginEditText = (EditText) findViewById(R.id.loginEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		loginButton = (Button) findViewById(R.id.loginButton);

		SharedPreferences prefs = model.getAppPrefs();
		// The saved login fills the email field; it is empty when nothing is saved.
		loginEditText.setText(prefs.getString(AppHelper.LOGIN, ""));

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = loginEditText.getText().toString();
				// Only a valid email reaches the controller. Otherwise a message is shown and the
				// form stays enabled.
				if (AppHelper.isValidEmail(email))
					model.getLoginController().Login(email, passwordEditText.getText().toString());
				else
					AppHelper.showMessage(LoginActivity.this, R.string.email_not_valid);
			}
		});

		findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.create_account_url))));
			}
		});

		String password = prefs.getString(AppHelper.PASSWORD, "");
		// Auto sign-in needs both the flag and a non-empty saved password. It runs after the
		// listeners and fields are set up, so OnStateChanged can disable the form.
		if (prefs.getBoolean(AppHelper.SIGNIN_AUTOMATIC, false) && !password.equals(""))
			model.getLoginController().Login(prefs.getString(AppHelper.LOGIN, ""), password);
	}

	/**
	 * Called by LoginController; states not listed here leave the form as it is.
	 */
	public void OnStateChanged() {
		switch (model.getLoginController().getState()) {
			case LOGIN_STARTED:
				setInputEnabled(false);
				break;
			case WAIT_INPUT:
			case LOGIN_FAILED:
				setInputEnabled(true);
				break;
			case LOGIN_FINISHED:
				finish();
				break;
		}
	}

	private void setInputEnabled(boolean enabled) {
		loginEditText.setEnabled(enabled);
		passwordEditText.setEnabled(enabled);
		loginButton.setEnabled(enabled);
	}
}
