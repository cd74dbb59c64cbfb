/*
 * Tests pinning through the UI on top of the TabsTest helpers. A pin is checked in three places:
 * the mark in the browser row, the pinned tab's list, and the local copy under AOSModel's pinned
 * path. Downloads and list loads finish on pool threads, so every check after an action goes
 * through waitFor. Server-side changes are made with server.addVersion to drive the update paths.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanlenex.enterprise.FileUtilities;
import com.ralrorel.ralrorel.enterprise.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.enterprise.activities.OnlineBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.PicturesGalleryActivity;
import com.ralrorel.ralrorel.enterprise.activities.PinnedBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.PropertiesActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;

/** Pinned files: pinning from the storage tab, the pinned tab, offline opening, updates. */
public class PinnedTest extends TabsTest {

	/** Whether the row of the entry shows the pinned mark. */
	private static boolean markShown(FileBrowserActivity browser, String name) {
		// Builds the row fresh from the adapter, so it shows the adapter's current state. The name
		// must be in names(browser), because indexOf would give -1 otherwise.
		View row = browser.getListAdapter().getView(names(browser).indexOf(name), null, grid(browser));
		return row.findViewById(R.id.favoriteImageView).getVisibility() == View.VISIBLE;
	}

	private static File pinnedFile(String localName) {
		// The local copy keeps the entry's plain name directly inside the pinned folder.
		return new File(AOSModel.getInstance().getPinnedPath(), localName);
	}

	private PinnedBrowserActivity pinnedTab() {
		// Tab index 1 holds the pinned browser, as the cast requires.
		tabs.getTabHost().setCurrentTab(1);
		return (PinnedBrowserActivity) tabChild();
	}

	/** Opens the properties of an entry as its context menu's (hidden) Properties item does. */
	private static ActivityController<PropertiesActivity> properties(FileBrowserActivity browser, String name) {
		// When a long press raises a dialog, it is cancelled and the Properties item is delivered
		// straight to onContextItemSelected, since the menu does not show it.
		if (longPress(browser, name))
			ShadowAlertDialog.getLatestAlertDialog().cancel();
		browser.onContextItemSelected(new RoboMenuItem(R.id.properties));
		Intent intent = nextStarted();
		assertEquals(PropertiesActivity.class.getName(), intent.getComponent().getClassName());
		// Returns the controller rather than the activity, so a test can drive pause and stop
		// itself.
		return Robolectric.buildActivity(PropertiesActivity.class, intent).setup();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A file that is missing or unreadable yields an empty array rather than an exception, so
	 * waitFor can keep polling while a download is still writing.
	 */
	private static byte[] readBytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}

	/** A viewer for text files is installed, as the preview needs one. */
	private static void viewerForText() {
		// Registers a viewer activity for ACTION_VIEW on file: text/plain, so the preview's view
		// intent has a target.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		// The activity must be known to the package manager before the filter is attached to it on
		// the next line.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void pinFromContextMenuDownloadsListsAndUnpins() {
		OnlineBrowserActivity browser = openDocs();
		contextMenu(browser, "budget.txt", browser.getString(R.string.pin));
		assertTrue(markShown(browser, "budget.txt"));
		assertFalse(markShown(browser, "notes.txt"));
		File local = pinnedFile("budget.txt");
		waitFor(() -> local.exists());
		// These 37 bytes are the latest version, not the earlier version that AOSManagerTest
		// downloads by name.
		assertEquals("Budget 2013, final\nrent 500\nfood 300\n", new String(readBytes(local)));

		PinnedBrowserActivity pinned = pinnedTab();
		waitFor(() -> names(pinned).equals(Arrays.asList("budget.txt")));

		contextMenu(pinned, "budget.txt", pinned.getString(R.string.unpin));
		waitFor(() -> names(pinned).isEmpty());
		assertFalse(local.exists());
	}

	@Test
	public void multiselectPinButtonPinsSeveralAndUnpinsThemInThePinnedTab() {
		OnlineBrowserActivity browser = openDocs();
		shadowOf(browser).clickMenuItem(R.id.multiselect);
		tap(browser, "budget.txt");
		tap(browser, "notes.txt");
		Button pin = (Button) browser.findViewById(R.id.pinButton);
		// In multiselect the same pinButton reads Pin in the storage tab and Unpin in the pinned
		// tab.
		assertEquals(browser.getString(R.string.pin), pin.getText().toString());
		pin.performClick();
		assertTrue(markShown(browser, "budget.txt") && markShown(browser, "notes.txt"));

		PinnedBrowserActivity pinned = pinnedTab();
		waitFor(() -> names(pinned).equals(Arrays.asList("budget.txt", "notes.txt")));
		shadowOf(pinned).clickMenuItem(R.id.multiselect);
		tap(pinned, "budget.txt");
		tap(pinned, "notes.txt");
		Button unpin = (Button) pinned.findViewById(R.id.pinButton);
		assertEquals(pinned.getString(R.string.unpin), unpin.getText().toString());
		unpin.performClick();
		waitFor(() -> names(pinned).isEmpty());
	}

	@Test
	public void galleryPinPinsThePicture() {
		OnlineBrowserActivity browser = openFolder("Pictures", "green.jpg");
		tap(browser, "green.jpg");
		PicturesGalleryActivity gallery = startNext(PicturesGalleryActivity.class);
		Menu menu = new RoboMenu(gallery);
		// Calls create and then prepare, the order the framework uses, so the pin item exists and
		// is set up before it is selected.
		gallery.onCreateOptionsMenu(menu);
		gallery.onPrepareOptionsMenu(menu);
		gallery.onOptionsItemSelected(menu.findItem(R.id.pin));
		assertEquals(String.format(gallery.getString(R.string.file_added_to_favorites), "green.jpg"), ShadowToast.getTextOfLatestToast());
		assertTrue(markShown(browser, "green.jpg"));
	}

	@Test
	public void pinnedFileOpensOfflineFromItsLocalCopy() {
		OnlineBrowserActivity browser = openDocs();
		contextMenu(browser, "notes.txt", browser.getString(R.string.pin));
		File local = pinnedFile("notes.txt");
		waitFor(() -> local.exists());
		PinnedBrowserActivity pinned = pinnedTab();
		waitFor(() -> names(pinned).contains("notes.txt"));

		// The preview must still open with no connection, and it must hand the local copy's
		// absolute path to the viewer.
		loseNetwork();
		waitFor(() -> !AOSModel.getInstance().isConnection());
		// The viewer is registered before the tap, because the preview looks for one.
		viewerForText();
		tap(pinned, "notes.txt");
		startNext(FilePreviewActivity.class);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(local.getAbsolutePath(), view.getData().getPath());
	}

	@Test
	public void newServerVersionOfAPinnedFileIsDownloaded() throws Exception {
		OnlineBrowserActivity browser = openDocs();
		tap(browser, "Sub");
		contextMenu(browser, "budget 2013.txt", browser.getString(R.string.pin));
		File local = pinnedFile("budget 2013.txt");
		waitFor(() -> local.exists());

		// The server gets a newer version after the pin. Showing the pinned tab then leads the
		// local copy to be replaced with that content.
		server.addVersion("user@example.com", "Main", "box-personal", "Docs/Sub/budget 2013.txt", "Budget 2013, revised\n".getBytes("UTF-8"));
		PinnedBrowserActivity pinned = pinnedTab();
		waitFor(() -> names(pinned).contains("budget 2013.txt"));
		waitFor(() -> new String(readBytes(local)).equals("Budget 2013, revised\n"));
	}

	@Test
	public void openingAPinnedFileChecksForUpdatesThoughNothingWasPinnedAtSignIn() throws Exception {
		OnlineBrowserActivity browser = openBox("Backup Box");
		tap(browser, "Documents");
		contextMenu(browser, "report.txt", browser.getString(R.string.pin));
		// The version the model lists before the server changes. The pin happens after sign-in, so
		// nothing was pinned when the session began.
		String listed = AOSModel.getInstance().getVersion("Main", "box-backup", "/Documents/", "report.txt");
		server.addVersion("user@example.com", "Main", "box-backup", "Documents/report.txt", "Report, revised\n".getBytes("UTF-8"));
		tap(browser, "report.txt");
		startNext(FilePreviewActivity.class);
		// Opening the preview alone must make the model's listed version differ from the one
		// recorded before.
		waitFor(() -> !listed.equals(AOSModel.getInstance().getVersion("Main", "box-backup", "/Documents/", "report.txt")));
	}

	@Test
	public void propertiesShowTheFileAndPinOrUnpinOnLeaving() {
		OnlineBrowserActivity browser = openDocs();
		ActivityController<PropertiesActivity> screen = properties(browser, "budget.txt");
		PropertiesActivity properties = screen.get();
		assertEquals("budget.txt", text(properties, R.id.folderNameTextView));
		// The parent path begins with the box's display name, not its id.
		assertEquals("/Personal Box/Docs/", text(properties, R.id.parentFolderNameTextView));
		// 37 is the byte length of the three-line budget text, formatted the way the screen
		// formats it.
		assertEquals(FileUtilities.formatFileSize(properties, 37), text(properties, R.id.itemsCountTextView));
		assertTrue(text(properties, R.id.modifiedDateTextView).contains("2013"));
		assertTrue(text(properties, R.id.lastBackupDateTextView).contains("2013"));
		CheckBox pinned = (CheckBox) properties.findViewById(R.id.pinnedBox);
		assertFalse(pinned.isChecked());
		pinned.performClick();
		// Leaving with back applies the checked box. The second pass below leaves through pause
		// and stop instead, and that applies the unpin too.
		properties.onBackPressed();
		assertTrue(markShown(browser, "budget.txt"));

		screen = properties(browser, "budget.txt");
		pinned = (CheckBox) screen.get().findViewById(R.id.pinnedBox);
		assertTrue(pinned.isChecked());
		pinned.performClick();
		screen.pause().stop();
		assertFalse(markShown(browser, "budget.txt"));
	}

	@Test
	public void propertiesOfAFolderShowItsPlaceWithNoPinnedBox() {
		OnlineBrowserActivity browser = openDocs();
		PropertiesActivity properties = properties(browser, "Sub").get();
		assertEquals("Sub", text(properties, R.id.folderNameTextView));
		assertEquals("/Personal Box/Docs/", text(properties, R.id.parentFolderNameTextView));
		// A folder cannot be pinned here, so its pinnedBox is GONE.
		assertEquals(View.GONE, properties.findViewById(R.id.pinnedBox).getVisibility());
		// The shared text arrives after a server reply, hence the wait.
		waitFor(() -> properties.getString(R.string.shared_no).equals(text(properties, R.id.sharedTextView)));
	}
}
