/*
 * Settings screen built from the main_preferences XML resource and shown as one tab of the app's
 * tab activity. onCreate loads the entries and wires the clickable ones to one shared click
 * listener. onResume and every shared-preference change pass entries through updatePrefSummary,
 * which writes a summary and then asks the shared model to refresh its settings. Sign-out and
 * cache clearing go through confirmation dialogs built in onCreateDialog. The account entry either
 * starts an auto-login on the model, whose result arrives in autoLoginCompleted, or opens the web
 * site directly; the auto-login listener is registered only between onResume and onPause.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAutoLoginListener;
import com.ralrorel.ralrorel.enterprise.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.enterprise.widgets.IntListPreference;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.FileUtilities;

public class MainPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AOSAutoLoginListener, ITabActivityInformer 
{
	private final static String TAG = "MainPreferenceActivity";
	/**
	 * Default for the CacheSize entry, in the same units as its entry values, which are labelled
	 * as megabytes (1024 is shown as the formatted size of 1024 * 1024 * 1024 bytes).
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so the two must stay
	 * distinct.
	 */
	private static final int DIALOG_CONFIRMATION_SIGNOUT = 0;
	private static final int DIALOG_CONFIRMATION_CLEARCACHE = 1;

	private AOSModel model = null;

	private Preference emailPreference;
	private Preference log_outPreference;
	private Preference clear_local_cachePreference;
	private Preference app_verPreference;
	private Preference pinned_files_sizePreference;
	private Preference manage_accountPreference;
	private Preference tell_friendsPreference;
	private IntListPreference cacheSizePreference;

	private OnMainPreferencesClickListener mainPreferencesClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		model = AOSModel.getInstance();
		// Without a model the screen only triggers a relogin; no preferences are loaded and no
		// listeners are set.
		if (model == null)
		{
			AppHelper.reloginApp(this);
		}
		else
		{
			mainPreferencesClickListener = new OnMainPreferencesClickListener();
			// With readAgain false, the XML defaults are written only if they were never applied
			// before, so values the user chose are kept.
			PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);
			addPreferencesFromResource(R.xml.main_preferences);
			findPreferenceViews();
			// Unregistering first keeps a single registration if onCreate runs again for this
			// instance.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the user to the home screen instead of finishing this activity, so the
		// settings tab stays alive behind it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		model.removeAutoLoginListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// When the model signals termination the user is sent home, but the rest of onResume still
		// runs.
		if (model.isAppTermination())
		{
			onBackPressed();
		}
		// Paired with the removal in onPause, so auto-login results only reach this screen while
		// it is in the foreground.
		model.addAutoLoginListener(this);

		// Top-level entries are summarized directly; categories are opened one level deep, so a
		// category nested inside a category would not be visited.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
		{
			if (getPreferenceScreen().getPreference(i) instanceof PreferenceCategory)
			{
				PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen().getPreference(i);
				for (int j = 0; j < prefCategory.getPreferenceCount(); j++)
				{
					updatePrefSummary(prefCategory.getPreference(j));
				}
			}
			else
			{
				updatePrefSummary(getPreferenceScreen().getPreference(i));
			}
		}
		// Lets the tab host redraw its title and action menu for this tab, using getTabTitle and
		// IsRefreshing.
		model.getTabActivity().refreshTabTitlePanel();
		model.getTabActivity().refreshActionMenuPanel();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the registration in onCreate, so a closed screen gets no more changes.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		Log.w(TAG, String.format("onDestroy %s", toString()));
	}

	/**
	 * Every key looked up here must exist in main_preferences: a missing one yields null and the
	 * next call on it throws. mainPreferencesClickListener must already be created, which onCreate
	 * does first.
	 */
	private void findPreferenceViews()
	{
		log_outPreference = findPreference("log_out");
		log_outPreference.setOnPreferenceClickListener(mainPreferencesClickListener);

		pinned_files_sizePreference = findPreference("pinned_files_size");
		cacheSizePreference = (IntListPreference) findPreference("CacheSize");
		cacheSizePreference.setDefaultValue(String.valueOf(DEFAULT_CACHE_SIZE));
		initializeCacheSizePreferenceEntryList();

		clear_local_cachePreference = findPreference("clear_local_cache");
		clear_local_cachePreference.setOnPreferenceClickListener(mainPreferencesClickListener);

		emailPreference = findPreference("Login");

		manage_accountPreference = findPreference("manage_account");
		manage_accountPreference.setOnPreferenceClickListener(mainPreferencesClickListener);

		app_verPreference = findPreference("app_ver");

		tell_friendsPreference = findPreference("tell_friends");
		tell_friendsPreference.setOnPreferenceClickListener(mainPreferencesClickListener);
		
	}

	/**
	 * Replaces the raw entry labels with readable sizes. Each entry value must be an integer
	 * string of megabytes; for example "512" becomes 512 * 1024 * 1024 = 536870912 bytes before
	 * formatting. A non-numeric value throws NumberFormatException.
	 */
	private void initializeCacheSizePreferenceEntryList()
	{
		CharSequence[] cacheSizeValueList = cacheSizePreference.getEntryValues();
		CharSequence[] cacheSizeList = new CharSequence[cacheSizeValueList.length];

		for (int i = 0; i < cacheSizeValueList.length; i++)
		{
			// Holding the value in a long makes the multiplication below 64-bit, so a value such
			// as 4096 (4294967296 bytes, above Integer.MAX_VALUE) does not overflow.
			long cacheSize = Integer.parseInt((String) cacheSizeValueList[i]);
			cacheSizeList[i] = FileUtilities.formatFileSize(getApplicationContext(), cacheSize * 1024 * 1024, true);
		}
		cacheSizePreference.setEntries(cacheSizeList);
	}

	/**
	 * Returns the app name, a space and the package's versionName, or an empty string if the
	 * package lookup fails.
	 */
	private String getSoftwareVersion()
	{
		String appVersion = "";
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = getApplication().getString(R.string.app_name) + " " + packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Log.e(TAG, "Package name not found", ex);
		}
		return appVersion;
	}

	/**
	 * Only four entries get a summary; any other preference, or null, matches no branch.
	 * model.refreshSettings still runs on every call, so each preference change reaches the model.
	 */
	private void updatePrefSummary(Preference currPreference)
	{
		model.getAppPrefs();
		if (currPreference == cacheSizePreference)
		{
			cacheSizePreference.getPersistedIntValue(DEFAULT_CACHE_SIZE);

			// The summary is the label of the selected entry, which is the formatted size built in
			// initializeCacheSizePreferenceEntryList.
			cacheSizePreference.setSummary(cacheSizePreference.getEntry());
		}
		else if (currPreference == app_verPreference)
		{
			app_verPreference.setSummary(getSoftwareVersion());
		}
		else if (currPreference == pinned_files_sizePreference)
		{
			// The pinned size is recomputed from disk on every call, as the byte total of the
			// model's pinned directory.
			long favoritesSize = FileUtilities.getDirSize(model.getPinnedPath());

			pinned_files_sizePreference.setSummary(FileUtilities.formatFileSize(this, favoritesSize));
		}
		else if (currPreference == emailPreference)
		{
			// Shows the string stored under this entry's key, or an empty summary when nothing is
			// stored.
			emailPreference.setSummary(getStringValueFromPreference(emailPreference));
		}
		model.refreshSettings();
	}

	/**
	 * Returns the long stored under the preference's key, or defaultValue when the key is absent.
	 */
	private long getLongValue(Preference pref, long defaultValue)
	{
		long value = -1;
		String key = pref.getKey();
		SharedPreferences sharedPref = pref.getSharedPreferences();
		value = sharedPref.getLong(key, defaultValue);
		return value;
	}

	private boolean preferenceHasValue(Preference pref)
	{
		boolean hasValue = false;
		String key = pref.getKey();
		SharedPreferences sharedPref = pref.getSharedPreferences();
		hasValue = sharedPref.contains(key);
		return hasValue;
	}

	private CharSequence getStringValueFromPreference(Preference pref)
	{
		CharSequence value = null;
		String key = pref.getKey();
		SharedPreferences sharedPref = pref.getSharedPreferences();
		value = sharedPref.getString(key, "");
		return value;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The changed key may have no entry on this screen; findPreference then returns null and
		// only the model refresh in updatePrefSummary takes effect.
		Preference currPreference = findPreference(key);
		updatePrefSummary(currPreference);
		Log.w(TAG, "onSharedPreferenceChanged");
	}

	/**
	 * Wraps a plain-text send intent in a chooser, so the user picks which app shares the prepared
	 * subject and text.
	 */
	public void showTellFriends()
	{
		Intent email_intent = new Intent(Intent.ACTION_SEND);
		email_intent.setType("text/plain");
		email_intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tell_friends_email_text));
		email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tell_friends_email_subject));
		startActivity(Intent.createChooser(email_intent, getString(R.string.tell_friends_about_syncme)));
	}

	/**
	 * One listener serves all four clickable entries and tells them apart by identity against the
	 * fields set in findPreferenceViews. It always returns true, marking the click as handled.
	 */
	public class OnMainPreferencesClickListener implements Preference.OnPreferenceClickListener
	{
		public boolean onPreferenceClick(Preference currPref)
		{
			if (currPref == log_outPreference)
			{
				showDialog(DIALOG_CONFIRMATION_SIGNOUT);
			}
			else if (currPref == clear_local_cachePreference)
			{
				showDialog(DIALOG_CONFIRMATION_CLEARCACHE);
			}

			// A second, separate chain handles sharing and account management; each preference
			// matches at most one branch across both chains.
			if (currPref == tell_friendsPreference)
			{
				showTellFriends();
			}
			else if (currPref == manage_accountPreference)
			{
				// When logged in and connected, the model runs auto-login and the result comes
				// back through autoLoginCompleted; otherwise the site's host plus sufix URL opens
				// in a browser.
				if (model.isLoggined() && model.isConnection())
				{
					model.AutoLogin();
				}
				else
				{
					Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.host + ApiHelper.sufix));
					browserintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browserintent);
				}
			}
			return true;
		}
	}

	@Override
	public void autoLoginCompleted(AOSTask task)
	{
		// A null task is ignored. An error falls back to the plain site URL. Success requires a
		// data object titled "autoLoginURL", whose text is the URL opened.
		if (task != null)
		{
			if (task.error() != null)
			{
				Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.host + ApiHelper.sufix));
				browserintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(browserintent);
			}
			else if (task.dataObject() != null && task.dataObject().getTitle().equals("autoLoginURL"))
			{
				String theUrl = task.dataObject().getText();
				Log.i(TAG, "autoLoginCompleted");
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(theUrl));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
			}
			else
			{
				Log.e(TAG, "autoLoginCompleted - Wrong task data");
			}
		}
	}

	/**
	 * Called by showDialog with the ids above; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Log.i("FM", "onCreateDialog");
		Dialog dialog;
		switch (id)
		{
		case DIALOG_CONFIRMATION_SIGNOUT:
		{
			dialog = createSignOutConfirmation();
			break;
		}
		case DIALOG_CONFIRMATION_CLEARCACHE:
		{
			dialog = createClearCacheConfirmation();
			break;
		}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private Dialog createClearCacheConfirmation()
	{

		// When this screen is embedded in a parent activity the dialog is built on the parent's
		// context, otherwise on this activity.
		Context context = getParent();
		if (context == null)
			context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		MainPreferenceActivity activity = this;
		// setCancelable(false) keeps the back key from dismissing the dialog, so only Yes or No
		// closes it.
		builder.setMessage(getString(R.string.confirmation_clear_cache)).setCancelable(false).setPositiveButton(getString(R.string.confiramtion_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The cache is cleared before the cache_cleared message is shown through
				// AppHelper.
				model.clearCache();
				AppHelper.showMessage(activity, R.string.cache_cleared);

			}
		}).setNegativeButton(getString(R.string.confiramtion_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		return builder.create();
	}

	private Dialog createSignOutConfirmation()
	{
		Context context = getParent();
		if (context == null)
			context = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.confirmation_sign_out)).setCancelable(false).setPositiveButton(getString(R.string.confiramtion_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				Log.i(TAG, "SIGN OUT from Settings");
				// Sign-out is handed entirely to the model; this screen does nothing further after
				// the call.
				model.signOut(true);
			}
		}).setNegativeButton(getString(R.string.confiramtion_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		return builder.create();
	}

	@Override
	public boolean IsRefreshing() {return false;}

	@Override
	public String getTabTitle()
	{
		return getString(R.string.settings);
	}

}
