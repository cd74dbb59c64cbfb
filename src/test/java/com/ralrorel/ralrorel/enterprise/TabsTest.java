/*
 * Helpers for tests that sign in, walk the box list of the tab screen, open boxes and folders, act
 * on file entries and switch the device's network. openBox signs in, stores the screen in the tabs
 * field, and taps rows by display name until the online browser shows; openFolder and openDocs
 * build on it. tabChild and tapRow read that field, so they work only after it is set. Every
 * lookup waits through waitFor until the wanted row or entry is listed, and only then clicks by
 * adapter position.
 */
package com.ralrorel.ralrorel.enterprise;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.lanlenex.enterprise.AOSBox;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSSubAccount;
import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.OnlineBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter;

/** What a user does on the tab screen, for the tests of the pinned files, settings and receivers. */
public abstract class TabsTest extends ServerTest {

	/**
	 * Set by openBox; tabChild and tapRow dereference it, so calling them before it is assigned
	 * throws NullPointerException.
	 */
	protected TabViewActivity tabs;

	/** The activity that the current tab shows. */
	protected Object tabChild() {
		return ((ActivityGroup) tabs.getCurrentActivity()).getCurrentActivity();
	}

	/** The position of the row of the box list with the given display name, or -1 while it is not listed. */
	protected static int position(ListView rows, String name) {
		ListAdapter adapter = rows.getAdapter();
		int position = -1;
		// While the list has no adapter the loop runs zero times and -1 comes back. The loop does
		// not stop at a match, so with duplicate names the last matching row wins.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Any item that is not an AOSBox is cast to AOSSubAccount, so a row of another type
			// throws ClassCastException.
			String shown = item instanceof AOSBox ? ((AOSBox) item).getDisplayName() : ((AOSSubAccount) item).getDisplayName();
			if (name.equals(shown))
				position = i;
		}
		return position;
	}

	/** Taps the row of the box list with the given display name once it is listed. */
	protected void tapRow(String name) {
		ListView rows = (ListView) ((BoxListActivity) tabChild()).findViewById(R.id.boxListView);
		// A one-element array lets the lambda store the position it found, since a lambda may
		// capture only effectively final locals; the wait condition both searches and records.
		int[] position = { -1 };
		waitFor(() -> (position[0] = position(rows, name)) >= 0);
		rows.performItemClick(null, position[0], position[0]);
	}

	/** Signs in and opens a box of the Main sub-account. */
	protected OnlineBrowserActivity openBox(String box) {
		tabs = signIn();
		// The sub-account row is tapped first, and the box row is then looked up by waiting until
		// it is listed.
		tapRow("Main account");
		tapRow(box);
		waitFor(() -> tabChild() instanceof OnlineBrowserActivity);
		return (OnlineBrowserActivity) tabChild();
	}

	/** Signs in and opens a folder of the Personal Box, once it lists the given entry. */
	protected OnlineBrowserActivity openFolder(String folder, String entry) {
		OnlineBrowserActivity browser = openBox("Personal Box");
		tap(browser, folder);
		// Waiting for an entry of the opened folder makes sure the new listing has arrived before
		// the browser is returned; tap itself returns right after the click.
		waitFor(() -> names(browser).contains(entry));
		return browser;
	}

	/** Signs in and opens the Docs folder of the Personal Box. */
	protected OnlineBrowserActivity openDocs() {
		return openFolder("Docs", "budget.txt");
	}

	/** The names the browser lists, in their order. */
	protected static List<String> names(FileBrowserActivity browser) {
		List<String> names = new ArrayList<String>();
		FileListAdapter adapter = browser.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((AOSFilesystemObject) adapter.getItem(i)).getName());
		return names;
	}

	protected static GridView grid(FileBrowserActivity browser) {
		return (GridView) browser.findViewById(R.id.fileGridView);
	}

	/** Taps an entry of the browser once it is listed. */
	protected static void tap(FileBrowserActivity browser, String name) {
		waitFor(() -> names(browser).contains(name));
		// indexOf takes the first entry with this name, and the grid's adapter positions match the
		// order that names() reads.
		int position = names(browser).indexOf(name);
		grid(browser).performItemClick(null, position, position);
	}

	/** Long-presses an entry, which selects it; true when its context menu shows. */
	protected static boolean longPress(FileBrowserActivity browser, String name) {
		waitFor(() -> names(browser).contains(name));
		GridView grid = grid(browser);
		// A measure and layout pass at 800 by 1200 makes the GridView create its child views.
		// Without it getChildAt finds no child. An entry that does not fit on screen also gets no
		// child view.
		grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 800, 1200);
		int position = names(browser).indexOf(name);
		// The child index is the adapter position minus the first visible position; for example,
		// position 7 with position 4 first visible is child 3.
		return grid.showContextMenuForChild(grid.getChildAt(position - grid.getFirstVisiblePosition()));
	}

	/** Long-presses an entry and picks the item with the given title from its context menu. */
	protected static void contextMenu(FileBrowserActivity browser, String name, String title) {
		assertTrue(longPress(browser, name));
		// The context menu is read from the latest alert dialog, whose list items are MenuItems
		// compared by title. The first matching title is clicked; if none matches, an
		// AssertionError is thrown.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no " + title + " in the context menu");
	}

	/**
	 * The device loses its network, and Android tells the app. The stand-in stays reachable, so
	 * the app's requests end first: one that failed at the loss would sign in again, with success.
	 */
	protected static void loseNetwork() {
		// The private field "manager" of the model and its "tasks" list are read by reflection.
		// Renaming either field breaks this only at run time.
		waitFor(() -> ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(AOSModel.getInstance(), "manager"), "tasks")).isEmpty());
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, callers of ConnectivityManager see no connection; the
		// broadcast then tells registered receivers.
		shadowOf(manager).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
	}

	/** The device is on Wi-Fi again, and Android tells the app. */
	protected static void regainNetwork() {
		setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
		// The broadcast carries no EXTRA_NO_CONNECTIVITY, so a receiver that reads it with a false
		// default sees a connection.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
