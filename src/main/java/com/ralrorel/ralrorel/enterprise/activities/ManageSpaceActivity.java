/*
 * Frees storage from two buttons: one clears the model's cache and the other its pinned files,
 * each followed by a confirmation message. Unlike screens that send the user to relogin, it
 * creates the model with the application context when no instance exists yet.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;

public class ManageSpaceActivity extends AppActivity
{
	private static final String TAG = "BoxListActivity";
	private AOSModel model;

	private Button clearCache = null;
	private Button clearFavorites = null;
	private SharedPreferences preferences = null;

	public void onCreate(Bundle _savedInstanceState)
	{
		Log.w(TAG, "onCreate " + toString());
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.managespace);

		model = AOSModel.getInstance();
		// Fallback so the buttons always have a model to act on.
		if (model == null)
			model = AOSModel.getInstance(getApplicationContext());

		clearCache = (Button) findViewById(R.id.clearCache);
		clearFavorites = (Button) findViewById(R.id.clearFavorites);
		// Clearing runs at once on tap, with no confirmation dialog.
		clearCache.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				model.clearCache();
				AppHelper.showMessage(ManageSpaceActivity.this, R.string.cache_cleared);
			}
		});

		clearFavorites.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				preferences = model.getAppPrefs();
				model.clearPinnedFiles();
				AppHelper.showMessage(ManageSpaceActivity.this, R.string.favorites_cleared);
			}
		});
	}
}
