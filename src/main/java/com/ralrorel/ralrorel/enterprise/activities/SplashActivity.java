/*
 * Shows the splash layout and registers itself as the current activity. After a fixed delay it
 * replaces itself with the login screen.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

/**
 * Launcher screen. It builds the model on the UI thread and goes on to the login screen. Without
 * an SD card it only shows the alert, whose dismissal exits the app.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		AOSModel model = AOSModel.getInstance(getApplicationContext());
		// Registered before the SD card check, so the model's current activity is this screen when
		// the alert is made.
		model.setCurrentActivity(this);

		if (!model.isSDCardMounted()) {
			model.onSDCardUnmounted().show();
			return;
		}

		model.setFirstRun(true);

		// The Handler is created on the UI thread, so the runnable runs there. finish removes the
		// splash screen, so back on the login screen does not return to it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}
		}, AppHelper.SPLASH_DISPLAY_LENGTH);
	}
}
