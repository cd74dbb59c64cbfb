/*
 * Tests the settings tab, which is MainPreferenceActivity at tab index 2, and the system's
 * ManageSpaceActivity. click finds a preference's row in the list's adapter and performs an item
 * click there, as a tap would. Results are read from summaries, toasts, dialogs and started
 * intents. The cache size is also read by reflection from the model's manager.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.FileUtilities;
import com.ralrorel.ralrorel.enterprise.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.enterprise.activities.MainPreferenceActivity;
import com.ralrorel.ralrorel.enterprise.activities.ManageSpaceActivity;
import com.ralrorel.ralrorel.enterprise.activities.OnlineBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.PinnedBrowserActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

/** The settings tab and the system's "Manage space" screen. */
public class SettingsTest extends TabsTest {

	private MainPreferenceActivity settingsTab() {
		tabs.getTabHost().setCurrentTab(2);
		return (MainPreferenceActivity) tabs.getCurrentActivity();
	}

	/** Taps the preference with the given key in the settings list. */
	private static void click(MainPreferenceActivity settings, String key) {
		// The adapter's items are the Preference objects themselves, so rows are matched by
		// identity after the adapter has been attached.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		waitFor(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		// A key that is missing from the list fails here, rather than the click silently doing
		// nothing.
		throw new AssertionError("no " + key + " in the settings");
	}

	private static String summary(MainPreferenceActivity settings, String key) {
		// String.valueOf turns a null summary into "null" rather than throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/** A file of the given size in the given folder. */
	private static File fileIn(String folder, String name, int size) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		// The content is size zero bytes; only the length matters to the tests.
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private static String toast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void cacheSizeListSetsTheLibrarysCacheSize() {
		tabs = signIn();
		MainPreferenceActivity settings = settingsTab();
		click(settings, "CacheSize");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the second entry, which the assertions below tie to 256 × 1024 × 1024 = 268435456.
		list.getListView().performItemClick(null, 1, 1);
		// the tap closes the list through a task on the list's window, which Robolectric leaves queued
		list.dismiss();
		String chosen = FileUtilities.formatFileSize(settings, 256L * 1024 * 1024, true);
		waitFor(() -> chosen.equals(summary(settings, "CacheSize")));
		// Reads the model's "manager" field, then its "fileFeeder", then the field named CM, and
		// calls getSize on it to see the size the library now uses.
		Object files = ReflectionHelpers.getField(ReflectionHelpers.getField(AOSModel.getInstance(), "manager"), "fileFeeder");
		assertEquals(256L * 1024 * 1024, (long) ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(files, "CM"), "getSize"));
	}

	@Test
	public void wifiOnlyAndNoSyncInRoamingStopTransfersOnTheNetworksTheyForbid() {
		OnlineBrowserActivity browser = openDocs();
		MainPreferenceActivity settings = settingsTab();
		click(settings, "UseWiFiOnly");
		// Wi-Fi only is now on and the network is mobile, so opening a file must be refused with
		// the connect_to_wifi toast.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		tabs.getTabHost().setCurrentTab(0);
		tap(browser, "notes.txt");
		assertEquals(browser.getString(R.string.connect_to_wifi), ShadowToast.getTextOfLatestToast());

		settingsTab();
		// The second click turns Wi-Fi only off again. The refusal that follows then comes from
		// the roaming setting alone.
		click(settings, "UseWiFiOnly");
		click(settings, "DisableSyncInRoaming");
		ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the current NetworkInfo as roaming in place, without replacing it.
		ReflectionHelpers.setField(connectivity.getActiveNetworkInfo(), "mIsRoaming", true);
		tabs.getTabHost().setCurrentTab(0);
		// Resetting ensures the next assertion cannot pass on the toast shown earlier.
		ShadowToast.reset();
		tap(browser, "notes.txt");
		assertEquals(browser.getString(R.string.connect_to_wifi), ShadowToast.getTextOfLatestToast());

		// setNetwork makes a new NetworkInfo that is not roaming, so the same tap now opens the
		// preview.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		tap(browser, "notes.txt");
		assertEquals(FilePreviewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void foldersFirstChangesTheBrowsersOrder() {
		OnlineBrowserActivity browser = openDocs();
		// By default the folder sorts among the files by name. After the setting and a refresh it
		// comes first.
		assertEquals(Arrays.asList("budget.txt", "notes.txt", "Sub"), names(browser));
		click(settingsTab(), "ListFoldersFirst");
		tabs.getTabHost().setCurrentTab(0);
		shadowOf(browser).clickMenuItem(R.id.refresh);
		waitFor(() -> names(browser).equals(Arrays.asList("Sub", "budget.txt", "notes.txt")));
	}

	@Test
	public void summariesShowTheEmailThePinnedFilesSizeAndTheVersion() throws IOException {
		tabs = signIn();
		// A 2048-byte file in the pinned folder must appear in the summary, formatted the way the
		// screen formats sizes.
		fileIn(AOSModel.getInstance().getPinnedPath(), "kept.txt", 2048);
		MainPreferenceActivity settings = settingsTab();
		assertEquals("user@example.com", summary(settings, "Login"));
		assertEquals(FileUtilities.formatFileSize(settings, 2048), summary(settings, "pinned_files_size"));
		assertEquals(settings.getString(R.string.app_name) + " 1.0", summary(settings, "app_ver"));
	}

	@Test
	public void clearLocalCacheAsksThenEmptiesTheCache() throws IOException {
		tabs = signIn();
		File cached = fileIn(AOSModel.getInstance().getCachePath(), "entry.cache", 100);
		MainPreferenceActivity settings = settingsTab();
		click(settings, "clear_local_cache");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.confirmation_clear_cache), shadowOf(question).getMessage().toString());
		// Cancelling must leave the cached file in place.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !question.isShowing());
		assertTrue(cached.exists());

		click(settings, "clear_local_cache");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.cache_cleared), toast());
		assertFalse(cached.exists());
	}

	@Test
	public void manageAccountSignsInToTheAccountPageOrOpensTheSiteOffline() {
		tabs = signIn();
		MainPreferenceActivity settings = settingsTab();
		click(settings, "manage_account");
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page URL carries a token, and the loop below checks that no log line of
		// MainPreferenceActivity contains it.
		assertTrue(page.getDataString(), page.getDataString().startsWith("http://127.0.0.1:" + server.getPort() + "/account?token="));
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("MainPreferenceActivity"))
			assertFalse(line.msg, line.msg.contains(page.getDataString()));

		loseNetwork();
		waitFor(() -> !AOSModel.getInstance().isConnection());
		click(settings, "manage_account");
		// Offline, the site's address ApiHelper.host + ApiHelper.sufix opens with no token.
		assertEquals(ApiHelper.host + ApiHelper.sufix, nextStarted().getDataString());
	}

	@Test
	public void tellFriendsOffersTheShareChooser() {
		tabs = signIn();
		MainPreferenceActivity settings = settingsTab();
		click(settings, "tell_friends");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent that carries the share text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(settings.getString(R.string.tell_friends_email_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void manageSpaceClearsCacheAndPinnedFilesWithNoOneSignedIn() throws IOException {
		// No sign-in happens in this test; building the screen alone is enough for
		// AOSModel.getInstance() to give the paths below.
		ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		File cached = fileIn(AOSModel.getInstance().getCachePath(), "entry.cache", 100);
		File pinned = fileIn(AOSModel.getInstance().getPinnedPath(), "kept.txt", 100);

		screen.findViewById(R.id.clearCache).performClick();
		// The deletion is checked right after the click, so it has already happened when the click
		// returns.
		assertFalse(cached.exists());
		assertEquals(screen.getString(R.string.cache_cleared), toast());
		screen.findViewById(R.id.clearFavorites).performClick();
		assertFalse(pinned.exists());
		assertEquals(screen.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manageSpaceClearsThePinnedFilesOfTheSignedInUser() {
		OnlineBrowserActivity browser = openDocs();
		contextMenu(browser, "notes.txt", browser.getString(R.string.pin));
		tabs.getTabHost().setCurrentTab(1);
		PinnedBrowserActivity pinned = (PinnedBrowserActivity) tabChild();
		waitFor(() -> names(pinned).equals(Arrays.asList("notes.txt")));

		// The screen runs alongside the signed-in tabs and must clear the pinned files of that
		// user.
		ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
		screen.findViewById(R.id.clearFavorites).performClick();
		assertEquals(screen.getString(R.string.favorites_cleared), toast());
		tabs.getTabHost().setCurrentTab(0);
		// Switching away and back makes the pinned tab reload, so its list shows the cleared
		// state.
		tabs.getTabHost().setCurrentTab(1);
		waitFor(() -> names(pinned).isEmpty());
	}
}
