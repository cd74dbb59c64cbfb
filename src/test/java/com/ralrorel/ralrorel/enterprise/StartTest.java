/*
 * Drives the app from a launch through the splash, the sign-in screen and the tab screen, against
 * the server that ServerTest provides. startApp is the common entry point, and toast, subAccounts
 * and rowName read what the screens show, waiting through waitFor because the requests finish in
 * the background. The offline cases write credentials into the app's preferences and point the
 * static ApiHelper.host somewhere that cannot be reached. They restore the host in finally,
 * because the field is shared by every later test.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.lanlenex.enterprise.ApiHelper;
import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.ralrorel.ralrorel.enterprise.activities.SplashActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

/**
 * The start, from the launcher: splash, sign-in, and the ways a sign-in ends.
 */
public class StartTest extends ServerTest {

	/**
	 * Builds the splash and takes it through setup. It then idles the main looper for 600 ms of
	 * simulated time so the splash's posted work runs, and takes the next started activity as the
	 * sign-in screen.
	 */
	private static LoginActivity startApp() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return startNext(LoginActivity.class);
	}

	private static String toast() {
		// Waits because a toast that follows a server reply appears only after the background
		// request ends.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The sub-accounts' rows, as the storage tab shows them. */
	static ListView subAccounts(TabViewActivity tabs) {
		// The tab's current activity is a group, and that group's current child is the box list.
		BoxListActivity boxes = (BoxListActivity) ((android.app.ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
		ListView list = (ListView) boxes.findViewById(R.id.boxListView);
		// Waits for exactly two rows, the two sub-accounts the server returns. Any other count
		// makes the wait run out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return list;
	}

	static String rowName(ListView list, int position) {
		// Builds the row through the adapter with no view to reuse, so the list never has to be
		// laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nameTextView)).getText().toString();
	}

	@Test
	public void startReachesTheSignInScreen() {
		LoginActivity login = startApp();
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
	}

	@Test
	public void signInReachesTheTabsAndTheSubAccounts() {
		LoginActivity login = startApp();
		typeAndSignIn(login, "user@example.com", "secret");
		ListView list = subAccounts(startNext(TabViewActivity.class));
		assertEquals("Main account", rowName(list, 0));
		assertEquals("Team account", rowName(list, 1));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsItsMessageAndStays() {
		LoginActivity login = startApp();
		typeAndSignIn(login, "user@example.com", "wrong");
		assertEquals("Wrong e-mail or password", toast());
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.loginButton).isEnabled());
	}

	@Test
	public void emptyEmailIsRefusedBeforeAnyRequest() {
		LoginActivity login = startApp();
		typeAndSignIn(login, "", "secret");
		// No wait is needed here, because the empty address is refused on the spot.
		assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
		// A null result means no screen was started, so no sign-in request led anywhere.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void expiredSubscriptionIsRefused() {
		LoginActivity login = startApp();
		typeAndSignIn(login, "expired@example.com", "secret");
		assertEquals(login.getString(R.string.subscription_expired), toast());
	}

	/** Starts the app with the account's credentials stored while the server cannot be reached. */
	private static TabViewActivity startOffline(String email) {
		// Writes the keys the app reads at start, under their names as they stand. commit is
		// synchronous, so the values are stored before the splash runs.
		AOSModel.getInstance(RuntimeEnvironment.getApplication()).getAppPrefs().edit().putString("Login", email)
				.putString("Password", "secret").putBoolean("SineInAutomaticaly", true).commit();
		String host = ApiHelper.host;
		// Restored in finally, so the later taps in the calling test reach the server again.
		ApiHelper.host = "http://127.0.0.1:1";
		try {
			startApp();
			return startNext(TabViewActivity.class);
		} finally {
			ApiHelper.host = host;
		}
	}

	@Test
	public void storedCredentialsOpenTheTabsOfflineWithNoServer() {
		TabViewActivity tabs = startOffline("user@example.com");
		assertEquals(tabs.getString(R.string.connection_problem), toast());
		// The tabs open from the stored credentials, but the app does not count itself as signed
		// in.
		assertFalse(AOSModel.getInstance().isLoggined());
	}

	@Test
	public void anAccountThatExpiredWhileOfflineShowsItsMessageInTheStorageTab() {
		TabViewActivity tabs = startOffline("expired@example.com");
		BoxListActivity boxes = (BoxListActivity) ((android.app.ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
		// Runs after startOffline has restored the host, so this refresh does reach the server.
		shadowOf(boxes).clickMenuItem(R.id.refresh);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(boxes.getString(R.string.service_error) + " 23", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The expired account gets an alert, and the no-connection panel stays hidden.
		assertEquals(android.view.View.GONE, boxes.findViewById(R.id.noConnectionLayout).getVisibility());
	}

	@Test
	public void offlineSignInRefusesAPasswordOtherThanTheStoredOne() {
		// The stored password differs from the one the server accepts, so the automatic sign-in at
		// start gets the wrong-password toast.
		AOSModel.getInstance(RuntimeEnvironment.getApplication()).getAppPrefs().edit().putString("Login", "user@example.com")
				.putString("Password", "changed since").putBoolean("SineInAutomaticaly", true).commit();
		LoginActivity login = startApp();
		assertEquals("Wrong e-mail or password", toast());
		String host = ApiHelper.host;
		ApiHelper.host = "http://127.0.0.1:1";
		try {
			typeAndSignIn(login, "user@example.com", "guess");
			// toast() would return at once here, because the wrong-password toast is already the
			// latest. So the wait looks for the connection-problem text itself.
			waitFor(() -> login.getString(R.string.connection_problem).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
			// With no server, a password other than the stored one opens nothing.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			ApiHelper.host = host;
		}
	}

	@Test
	public void signOutFromSettingsReturnsToSignInAndSigningInAgainWorks() {
		TabViewActivity tabs = signIn();
		// Waits for the sub-accounts to load before switching tabs.
		subAccounts(tabs);
		// Tab index 2 holds the settings screen, as the cast below relies on.
		tabs.getTabHost().setCurrentTab(2);
		PreferenceActivity settings = (PreferenceActivity) tabs.getCurrentActivity();
		// Calls the listener directly, as a tap on the preference would.
		settings.findPreference("log_out").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("log_out"));
		// Confirms the sign-out in the alert it raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LoginActivity login = startNext(LoginActivity.class);
		// The address field is empty after signing out.
		assertEquals("", ((TextView) login.findViewById(R.id.loginEditText)).getText().toString());
		typeAndSignIn(login, "user@example.com", "secret");
		assertEquals("Main account", rowName(subAccounts(startNext(TabViewActivity.class)), 0));
	}

	@Test
	public void missingCardShowsTheCardAlert() {
		// With no card, the splash shows its alert instead of moving on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(SplashActivity.class).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sdcard_not_found), shadowOf(alert).getMessage().toString());
		// Even after the same 600 ms that startApp waits, no next screen has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
