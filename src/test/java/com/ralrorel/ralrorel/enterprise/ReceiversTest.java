/*
 * Checks how the app reacts when the network or the card changes. Network loss and its return come
 * from the TabsTest helpers. Card removal calls SDCardChangeReceiver.onReceive directly with an
 * unmount broadcast. Assertions cover the offline layout, being signed out, signing in again with
 * a reload, and the card alert with its static isShown flag.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.ralrorel.ralrorel.enterprise.activities.OnlineBrowserActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.SDCardChangeReceiver;
import com.ralrorel.ralrorel.enterprise.controller.SDcardAlertDialog;

/** What the app does when Android tells it that the network or the card changed. */
public class ReceiversTest extends TabsTest {

	@Test
	public void losingTheNetworkPutsTheScreensOfflineAndItsReturnSignsInAgainAndReloads() {
		// Losing the network signs the model out, empties the list and shows noConnectionLayout.
		OnlineBrowserActivity browser = openDocs();
		loseNetwork();
		waitFor(() -> !AOSModel.getInstance().isConnection());
		assertFalse(AOSModel.getInstance().isLoggined());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.noConnectionLayout).getVisibility());
		assertTrue(names(browser).isEmpty());

		regainNetwork();
		// Signing in again and reloading happen without any action from the test, so both are
		// awaited together.
		waitFor(() -> AOSModel.getInstance().isLoggined() && names(browser).contains("budget.txt"));
		assertEquals(View.GONE, browser.findViewById(R.id.noConnectionLayout).getVisibility());
	}

	@Test
	public void takingTheCardOutShowsTheCardAlert() {
		tabs = signIn();
		// an alert that an earlier test of this JVM left open keeps a new one from showing
		SDcardAlertDialog.isShown = false;
		// The storage state changes before the broadcast, so anything that reads Environment
		// during onReceive sees the card gone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Robolectric registers the manifest's receivers without their data scheme, so this
		// broadcast (file: data) reaches the receiver the way Android delivers it: a new instance
		new SDCardChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must be the card alert, identified by its message.
		assertEquals(tabs.getString(R.string.sdcard_not_found), shadowOf(alert).getMessage().toString());

		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button sends the user to the home screen.
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void theCardAlertClosedWithBackShowsAgainWhenTheCardGoesOutAgain() {
		tabs = signIn();
		// Reset for the same reason as in the test above.
		SDcardAlertDialog.isShown = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
		new SDCardChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), unmounted);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.onBackPressed();
		// Idling lets the dismissal that back triggers finish running before isShowing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());

		new SDCardChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), unmounted);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog showing after the second broadcast proves the back path did not leave the
		// alert counted as shown.
		assertTrue(second != first && second.isShowing());
	}
}
