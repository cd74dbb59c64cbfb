/*
 * Works through the storage tab from the tab screen: sub-accounts, boxes, folders, search, keys
 * for encrypted boxes, downloads, the gallery and versions. The tabs field comes from TabsTest.
 * The screens are reached as a chain: the tab's current activity is a StorageGroupActivity, and
 * its current child is the box list or the browser, depending on depth. The helpers re-read that
 * chain on each call, because opening or backing out of a screen swaps the group's child, so a
 * screen kept across such a step may already be gone. Loads run in the background, so checks go
 * through waitFor.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.ApiHelper;
import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.enterprise.activities.OnlineBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.PicturesGalleryActivity;
import com.ralrorel.ralrorel.enterprise.activities.StorageGroupActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.activities.VersionsActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.ImageLoadingState;
import com.ralrorel.ralrorel.enterprise.controller.PicturesGalleryController.PictureContainer;
import com.ralrorel.ralrorel.enterprise.controller.VersionsAdapter;
import com.ralrorel.ralrorel.enterprise.widgets.InputDialog;

/** The storage tab's jobs, from the tab screen, against the stand-in server. */
public class StorageTabTest extends TabsTest {

	private StorageGroupActivity storage() {
		return (StorageGroupActivity) tabs.getCurrentActivity();
	}

	/**
	 * The cast throws if the browser is the group's child, so call this only while a box list is
	 * shown.
	 */
	private BoxListActivity boxList() {
		return (BoxListActivity) storage().getCurrentActivity();
	}

	private ListView boxRows() {
		return (ListView) boxList().findViewById(R.id.boxListView);
	}

	private String text(int id) {
		return ((TextView) boxList().findViewById(id)).getText().toString();
	}

	private OnlineBrowserActivity browser() {
		return (OnlineBrowserActivity) storage().getCurrentActivity();
	}

	/** Opens the screen's options menu and taps the item, which must be shown. */
	private static void chooseFromMenu(Activity activity, int itemId) {
		// A RoboMenu is inflated by the screen itself. Calling prepare after create lets the
		// visibility rules set there take effect.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// findItem returns null, and this line throws, if the screen's menu has no such item.
		assertTrue(menu.findItem(itemId).isVisible());
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** Presses back, after the half second in which the screens ignore it. */
	private void back() {
		// Measured on the real clock, and polled through waitFor until 600 ms have passed.
		long after = System.currentTimeMillis() + 600;
		waitFor(() -> System.currentTimeMillis() > after);
		tabs.onBackPressed();
	}

	@Test
	public void subAccountsThenBoxesWithStorageBar() {
		tabs = signIn();
		tapRow("Main account");
		// The account level lists four boxes.
		waitFor(() -> position(boxRows(), "Personal Box") >= 0 && boxRows().getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, boxList().findViewById(R.id.sizeBarPanel).getVisibility());
		assertTrue(text(R.id.sizeTextView), text(R.id.sizeTextView).matches(".+ / 10.*GB"));
		assertTrue(text(R.id.subscriptionExparationTextView), text(R.id.subscriptionExparationTextView).contains("2030"));

		tapRow("Disk Image");
		// Tapping a disk image only shows a message, and the group keeps the box list as its
		// child.
		assertEquals(boxList().getString(R.string.image_archives_tap_message), ShadowToast.getTextOfLatestToast());
		assertTrue(storage().getCurrentActivity() instanceof BoxListActivity);

		back();
		waitFor(() -> position(boxRows(), "Team account") >= 0);
		// Back at the sub-account list, the storage bar is hidden.
		assertEquals(View.GONE, boxList().findViewById(R.id.sizeBarPanel).getVisibility());
	}

	@Test
	public void refreshReloadsTheBoxes() {
		tabs = signIn();
		tapRow("Main account");
		waitFor(() -> text(R.id.sizeTextView).contains(" / "));
		String before = text(R.id.sizeTextView);
		// Adds 1 MiB (1024 × 1024 bytes) to the account, so the size text must differ once the
		// refresh has loaded.
		server.addVersion("user@example.com", "Main", "box-backup", "Documents/added.bin", new byte[1024 * 1024]);
		chooseFromMenu(boxList(), R.id.refresh);
		waitFor(() -> !text(R.id.sizeTextView).equals(before));
	}

	@Test
	public void browsesFoldersPagesAndGoesBack() {
		openBox("Personal Box");
		// The root of the box lists its folders in name order.
		waitFor(() -> names(browser()).equals(Arrays.asList("Docs", "Empty", "Many", "Pictures")));
		tap(browser(), "Docs");
		waitFor(() -> names(browser()).equals(Arrays.asList("budget.txt", "notes.txt", "Sub")));
		back();
		tap(browser(), "Many");
		// The folder shows its first 50 entries. Selecting the last one, position 49, loads the
		// rest, for 60 in all, the last being file-60.txt.
		waitFor(() -> names(browser()).size() == 50);
		grid(browser()).setSelection(49);
		waitFor(() -> names(browser()).size() == 60);
		assertEquals("file-60.txt", names(browser()).get(59));
		back();
		tap(browser(), "Empty");
		waitFor(() -> browser().getString(R.string.empty_list).equals(((TextView) browser().findViewById(R.id.listMessageView)).getText().toString()));
		back();
		// Two backs are needed: one from the empty folder to the root, and one from the root to
		// the box list.
		waitFor(() -> names(browser()).contains("Pictures"));
		back();
		waitFor(() -> storage().getCurrentActivity() instanceof BoxListActivity && position(boxRows(), "Personal Box") >= 0);
	}

	@Test
	public void thumbnailModeShowsPicturesFromTheServer() {
		openBox("Personal Box");
		tap(browser(), "Pictures");
		waitFor(() -> names(browser()).size() == 3);
		chooseFromMenu(browser(), R.id.list_mode);
		waitFor(() -> thumbShown(0) && thumbShown(1) && thumbShown(2));
		// Thumbnail rows have no description text at all.
		assertNull(grid(browser()).getChildAt(0).findViewById(R.id.descriptionTextView));

		// The same menu item switches back to the rows with descriptions.
		chooseFromMenu(browser(), R.id.list_mode);
		waitFor(() -> grid(browser()).getChildAt(0) != null && grid(browser()).getChildAt(0).findViewById(R.id.descriptionTextView) != null);
	}

	/** Whether the row at the position shows a thumbnail scaled by the server. */
	private boolean thumbShown(int position) {
		View row = grid(browser()).getChildAt(position);
		// A row is null until the grid lays it out. Returning false lets waitFor try again.
		if (row == null)
			return false;
		ImageView thumb = (ImageView) row.findViewById(R.id.thumbPictureImageView);
		int side = AOSModel.getInstance().getUIHelper().getMaximumPictureThumbSize();
		return thumb.getVisibility() == View.VISIBLE && thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == side;
	}

	@Test
	public void encryptedBoxAsksForItsKey() {
		openBox("Secret Box");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();

		dialog.findViewById(R.id.okButton).performClick();
		// An empty key is refused before any request, and the dialog stays open for another try.
		assertEquals(browser().getString(R.string.encription_dialog_message), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		dialog.getKeyEdit().setText("wrong");
		dialog.findViewById(R.id.okButton).performClick();
		// A wrong key also keeps the dialog open, with its own message.
		waitFor(() -> browser().getString(R.string.encription_wrong_key).equals(ShadowToast.getTextOfLatestToast()) && dialog.isShowing());

		dialog.getKeyEdit().setText("open sesame");
		dialog.findViewById(R.id.okButton).performClick();
		waitFor(() -> names(browser()).equals(Arrays.asList("Private")));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theKeyPromptKeepsToTheStorageTabAfterThePinnedTabOpens() {
		openBox("Secret Box");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
		// Switches to the pinned tab and back again. The dialog read afterwards must still open
		// the storage tab's box.
		tabs.getTabHost().setCurrentTab(1);
		tabs.getTabHost().setCurrentTab(0);
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		dialog.getKeyEdit().setText("open sesame");
		dialog.findViewById(R.id.okButton).performClick();
		waitFor(() -> names(browser()).equals(Arrays.asList("Private")));
	}

	/** Starts a search from the menu, types the text and taps the search button. */
	private void search(String text) {
		chooseFromMenu(browser(), R.id.search);
		((EditText) browser().findViewById(R.id.searchText)).setText(text);
		browser().findViewById(R.id.searchButton).performClick();
	}

	@Test
	public void searchListsTheMatchesWithTheirPaths() {
		openBox("Personal Box");
		tap(browser(), "Docs");
		waitFor(() -> names(browser()).size() == 3);
		search("budget");
		// Matches come from subfolders too, so there are two results, each with its own path.
		waitFor(() -> names(browser()).size() == 2);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			AOSFilesystemObject item = (AOSFilesystemObject) browser().getListAdapter().getItem(i);
			found.add(item.getPath() + "/" + item.getName());
		}
		assertEquals(Arrays.asList("/Docs/Sub/budget 2013.txt", "/Docs/budget.txt"), found);

		// Back leaves the results, and a second search starts from the folder.
		back();
		search("nothing like it");
		waitFor(() -> browser().getString(R.string.no_items_found).equals(((TextView) browser().findViewById(R.id.listMessageView)).getText().toString()));
		assertEquals(0, names(browser()).size());
	}

	@Test
	public void searchInAnEncryptedBoxUsesTheKeyGiven() {
		openBox("Secret Box");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof InputDialog && ShadowDialog.getLatestDialog().isShowing());
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		dialog.getKeyEdit().setText("open sesame");
		dialog.findViewById(R.id.okButton).performClick();
		waitFor(() -> names(browser()).contains("Private"));

		search("diary");
		waitFor(() -> names(browser()).contains("diary.txt"));
		AOSFilesystemObject item = (AOSFilesystemObject) browser().getListAdapter().getItem(0);
		assertEquals("/Private/diary.txt", item.getPath() + "/" + item.getName());
		// The key already given is used for the search, and no new prompt appears.
		assertFalse(dialog.isShowing());
	}

	/** Lets a viewer app on the device take files of the given type. */
	private static void installViewer(String type) throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers the viewer app so that an implicit view intent for the type resolves to it.
		// The filter needs the default category, because Android adds that category to implicit
		// intents passed to startActivity.
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		packages.addIntentFilterForActivity(viewer, filter);
	}

	/** The file that the app hands to a viewer next, checked for its type. */
	private static File viewed(String type) {
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(type, view.getType());
		// The data is a file URI, so its path names the downloaded file on disk.
		return new File(view.getData().getPath());
	}

	private static String content(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void openingAFileDownloadsItForAViewer() throws Exception {
		installViewer("text/plain");
		openBox("Personal Box");
		tap(browser(), "Docs");
		tap(browser(), "notes.txt");
		startNext(FilePreviewActivity.class);
		assertTrue(content(viewed("text/plain")).startsWith("Notes: call the bank."));
	}

	@Test
	public void backDuringTheDownloadCancelsIt() throws Exception {
		installViewer("application/octet-stream");
		int size = 32 * 1024 * 1024;
		// 32 MiB (32 × 1024 × 1024 bytes). The check below needs the download cut short, so the
		// file must be too large to finish before back is pressed.
		server.addVersion("user@example.com", "Main", "box-backup", "Documents/big.bin", new byte[size]);
		openBox("Backup Box");
		tap(browser(), "Documents");
		tap(browser(), "big.bin");
		// Builds the preview from the started intent by hand, so the controller is kept for
		// driving its lifecycle below.
		ActivityController<FilePreviewActivity> preview = Robolectric.buildActivity(FilePreviewActivity.class, nextStarted()).setup();
		assertEquals(View.VISIBLE, preview.get().findViewById(R.id.progressBar).getVisibility());
		assertEquals(preview.get().getString(R.string.loading), ((TextView) preview.get().findViewById(R.id.listMessageView)).getText().toString());
		preview.get().onBackPressed();
		// Pauses, stops and destroys the screen as leaving it would.
		preview.pause().stop().destroy();

		long settled = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > settled);
		// After two seconds the temporary file is still shorter than the whole file, and no viewer
		// was started.
		assertTrue(AOSModel.getInstance().getTmpFile("Main", "box-backup", "/Documents/", "big.bin").length() < size);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * The device's media store, which takes the picture paths that the app adds (Robolectric's
	 * own refuses them).
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		/**
		 * Accepts every insert and answers with the given URI plus id 1. The provider's other
		 * calls return null or 0.
		 */
		public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryShowsThePicturesOfTheFolder() throws Exception {
		installViewer("image/png");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		openBox("Personal Box");
		tap(browser(), "Pictures");
		tap(browser(), "red circle.png");
		PicturesGalleryActivity gallery = startNext(PicturesGalleryActivity.class);
		Gallery pictures = (Gallery) gallery.findViewById(R.id.picturesGallery);
		assertEquals(3, pictures.getCount());
		// Waits for all three pictures of the folder, not only the one shown.
		waitFor(() -> {
			for (int i = 0; i < 3; i++)
				if (((PictureContainer) pictures.getItemAtPosition(i)).getState() != ImageLoadingState.LOADED)
					return false;
			return true;
		});
		PictureContainer shown = (PictureContainer) pictures.getSelectedItem();
		// The gallery opens on the picture that was tapped.
		assertEquals("red circle.png", shown.getFileName());
		assertEquals(320, shown.getPreviewBitmap(false).getWidth());

		chooseFromMenu(gallery, R.id.open);
		startNext(FilePreviewActivity.class);
		assertEquals(1673, viewed("image/png").length());

		chooseFromMenu(gallery, R.id.versions);
		VersionsActivity versions = startNext(VersionsActivity.class);
		ListView rows = (ListView) versions.findViewById(R.id.versionsListView);
		// The picture has a single version on the server.
		waitFor(() -> rows.getAdapter().getCount() == 1);
	}

	@Test
	public void versionsNewestFirstAndOpenOne() throws Exception {
		installViewer("text/plain");
		openBox("Personal Box");
		tap(browser(), "Docs");
		waitFor(() -> names(browser()).contains("budget.txt"));
		grid(browser()).getChildAt(names(browser()).indexOf("budget.txt")).performLongClick();
		// A long click shows the context menu as an alert, listing the menu items as rows.
		AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = contextMenu.getListView().getAdapter();
		int position = 0;
		// Steps along the rows to the versions item. The loop runs past the end and throws if that
		// item is missing.
		while (((MenuItem) items.getItem(position)).getItemId() != R.id.versions)
			position++;
		shadowOf(contextMenu).clickOnItem(position);

		VersionsActivity versions = startNext(VersionsActivity.class);
		ListView rows = (ListView) versions.findViewById(R.id.versionsListView);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The list runs newest first, so row 0 holds the later of the two versions.
		assertEquals("2013-05-02T08:00:00", format.format(((VersionsAdapter.Version) rows.getAdapter().getItem(0)).Version));
		assertEquals("2013-04-01T08:00:00", format.format(((VersionsAdapter.Version) rows.getAdapter().getItem(1)).Version));

		// Opens row 1, the older version, whose text is the first draft.
		rows.performItemClick(null, 1, 1);
		startNext(FilePreviewActivity.class);
		assertTrue(content(viewed("text/plain")).startsWith("Budget 2013, first draft"));
	}

	@Test
	public void withoutTheServerTheBrowserOffersThePinnedTab() {
		openBox("Personal Box");
		waitFor(() -> names(browser()).contains("Docs"));
		String host = ApiHelper.host;
		ApiHelper.host = "http://127.0.0.1:1";
		try {
			tap(browser(), "Docs");
			View panel = browser().findViewById(R.id.noConnectionLayout);
			// The panel appears once the request to the unreachable host fails. The host is
			// restored in finally, because it is shared by later tests.
			waitFor(() -> panel.getVisibility() == View.VISIBLE);
			panel.findViewById(R.id.goToFavoritesButton).performClick();
			assertEquals(TabViewActivity.PinnedTabID, tabs.getTabHost().getCurrentTabTag());
		} finally {
			ApiHelper.host = host;
		}
	}

	@Test
	public void inMultiselectionAFileRowInAFolderRowsViewCanBeChecked() {
		OnlineBrowserActivity browser = openDocs();
		chooseFromMenu(browser, R.id.multiselect);
		View folderRow = browser.getListAdapter().getView(names(browser).indexOf("Sub"), null, grid(browser));
		assertFalse(folderRow.findViewById(R.id.selectionCheckBox).isEnabled());
		// Passes the folder row in as the view to reuse, so this checks that a reused folder row
		// becomes checkable again for a file.
		View fileRow = browser.getListAdapter().getView(names(browser).indexOf("notes.txt"), folderRow, grid(browser));
		assertTrue(fileRow.findViewById(R.id.selectionCheckBox).isEnabled());
	}

	@Test
	public void foldersFirstWhenSet() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ListFoldersFirst", true).commit();
		openBox("Personal Box");
		tap(browser(), "Docs");
		// With the preference set, the folder Sub comes before the files, whereas by default it
		// lists last.
		waitFor(() -> names(browser()).equals(Arrays.asList("Sub", "budget.txt", "notes.txt")));
	}
}
