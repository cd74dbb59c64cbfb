/*
 * Drives one file-browser screen: a GridView that shows a FileBrowserController's folder listing
 * in list or thumbnail layout, with search, multiselection pinning, paged loading, context menus
 * and an encryption-key dialog. The controller holds the browsing state and the FileListAdapter
 * holds the items; both arrive through setController and setListAdapter and are handed to the
 * AOSModel in onResume, so model callbacks reach this screen. Controller state changes come in
 * through OnStateChanged, which picks one of the setUI... layouts, while AOSModel listener
 * callbacks hide the page-loading bar and attach downloaded thumbnails. Thumbnail requests run
 * from a Runnable posted on start and whenever scrolling stops, each keyed by file name so
 * ImageDownloaded can find its item again. The doNotRefresh and isRefresh flags, set across
 * onCreate, onStart and before other activities are launched, decide whether resuming reloads the
 * folder.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.AOSPinnedFile;
import com.ralrorel.ralrorel.enterprise.controller.AOSVirtualFile;
import com.ralrorel.ralrorel.enterprise.controller.AOSVirtualFolder;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController.FailedType;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController.FileBrowserStates;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter;
import com.ralrorel.ralrorel.enterprise.controller.TimeController;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.enterprise.listeners.IMenuPresenter;
import com.ralrorel.ralrorel.enterprise.listeners.ITabActivityInformer;
import com.ralrorel.ralrorel.enterprise.listeners.StateListener;
import com.ralrorel.ralrorel.enterprise.widgets.InputDialog;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSSearchFolder;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.FileUtilities;
import com.lanlenex.enterprise.StorageFileFeederTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements the AOSModel listener interfaces so the model can report folder, image, property and
 * auth events here; getMenu, clickMenuItem, onPrepareMenu, getTabTitle and IsRefreshing let other
 * code drive the options menu and read the tab label and refresh flag.
 */
public class FileBrowserActivity extends AppActivity implements
		AOSAuthListener, AOSFolderListener, AOSPropertiesListener,
		AOSNewFolderListener, StateListener,
		IMenuPresenter, ITabActivityInformer {
	
	public String TAG = "FileBrowserActivity";

	/**
	 * Only one value exists, and onCreateContextMenu inflates the item menu only while the current
	 * type is CONTEXT_MENU.
	 */
	public enum ContextMenuType {
		CONTEXT_MENU
	}

	public static final String EXTRA_FILE_LIST = "file list";
	public static final String EXTRA_FILE_PATH = "file path";

	protected static final String FILE_PICKER = "file picker";

	/**
	 * LIST_MODE and THUMB_MODE are the values refreshFileListMode passes to
	 * FileListAdapter.setListMode.
	 */
	public static final int LIST_MODE = 0;
	public static final int THUMB_MODE = 1;
	public static final int PIN = 2;

	/**
	 * Set only through setController and dereferenced in onResume, onPause and nearly every
	 * handler, so it must be assigned before the activity resumes.
	 */
	protected FileBrowserController controller = null;
	private ContextMenuType contextMenuType = ContextMenuType.CONTEXT_MENU;
	private static String capturePath = null;
	private AOSModel model = null;
	private TimeController timeController;
	private Context dialogContext;
	private TextView resultSearchMessage;
	protected GridView grid;
	private Button goToFavoritesButton = null;
	private Button createButton = null;
	private Button uploadButton = null;
	private ProgressBar progress;
	private TextView messageText;
	private EditText searchEdit;
	private ImageButton searchButton;
	private ImageButton cancelSearchButton;
	private Button pinButton;
	protected List<FileListAdapter.SelectedItem> fileList;
	private LinearLayout buttonsBar;
	private LinearLayout searchBar;
	private LinearLayout noConnectionLayout;
	private View boxDataCorruptedView;
	private LinearLayout emptyFavoriteLayout;
	private TextView emptySyncDescription;
	LinearLayout progressAndlistMessageViewLayout;
	/**
	 * Set only through setListAdapter; like controller it must be in place before onResume, which
	 * also passes it to the model.
	 */
	private FileListAdapter listAdapter = null;
	/**
	 * Each browser keeps its own dialog, whose listeners act on the instance that built it.
	 */
	private InputDialog encryptionDialog = null;
	private boolean wasSearchStarted = false;
	/**
	 * True between onResume and onPause; showEncryptionDialog shows nothing while it is false, so
	 * a key request made in the background waits for onResume to reopen the dialog.
	 */
	private boolean isActive = false;
	/**
	 * Tracks whether the options menu is open so OnStateChanged can close and reopen it to re-run
	 * onPrepareOptionsMenu with the new state.
	 */
	private boolean isOptionsMenuVisible = false;
	/**
	 * When true at the moment the context menu closes, rotation stays disabled and the flag is
	 * reset instead.
	 */
	private boolean isDialogRunning;
	/**
	 * Flipped by changePhotoSyncFolderSelection each time a folder drawn as a photo-sync folder is
	 * toggled during multiselection.
	 */
	private boolean isPhotoSyncFolderSelected;
	/**
	 * Milliseconds between onStart and the first thumbnail pass.
	 */
	private static final int thumbRefreshDelay = 1000;
	/**
	 * First visible grid position of the last thumbnail pass; -1 matches no position, so the pass
	 * after onStart always sends requests.
	 */
	private int lastThumbPosition = -1;
	/**
	 * Computed in onStart from doNotRefresh and cleared in onPause; when true, onResume reloads
	 * the folder instead of only redrawing the current state.
	 */
	private boolean isRefresh = false;
	/**
	 * Set in onCreate and before launching the gallery, preview or versions screens so that the
	 * next onStart leaves isRefresh false and returning does not reload the list.
	 */
	private boolean doNotRefresh = false;
	/**
	 * Captured by onCreateOptionsMenu; getMenu forces its creation when another caller needs it
	 * first.
	 */
	private Menu mMenu = null;

	/**
	 * While true, onCreateOptionsMenu returns false, so getMenu can build the menu through
	 * openOptionsMenu without it appearing on screen.
	 */
	private boolean deprecateMenuShowing = false;
	/**
	 * Grid position restored by setVisibilityForGridItemPosition; saved by listRefresh and
	 * onSaveInstanceState, reset to 0 when entering another folder.
	 */
	private int lastVisiblePosition = 0;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, the UI
	 * thread, so the thumbnail Runnable may touch the grid and adapter directly.
	 */
	private final Handler handler = new Handler();
	/**
	 * Requests thumbnails for the picture files near the top of the visible grid; posted with a
	 * delay from onStart and immediately whenever scrolling comes to rest, and never reposts
	 * itself.
	 */
	private final Runnable thumbImageDownloader = new Runnable() {
		// Layout mode of the previous pass; together with lastThumbPosition it lets a pass with
		// nothing new send no requests.
		private boolean lastMode = true;

		public void run() {
			try {
				int thumbSize = model.getUIHelper().getMaximumPictureThumbSize();
				int i = grid.getFirstVisiblePosition();
				// The request window is 10 items in list mode and 30 in thumbnail mode, counted
				// from the first visible position.
				int visiblePositions = 10;
				if (controller.isListMode()) {
					visiblePositions = 10;
				} else {
					visiblePositions = 30;
					i = grid.getFirstVisiblePosition();
				}

				int size = getListAdapter().getCount();

				// Same first position and same mode as the previous pass means the thumbnails were
				// already requested, so the window shrinks to 0 and the loop below runs no
				// iteration.
				if (i == lastThumbPosition && lastMode == controller.isListMode()) {
					visiblePositions = 0;

				} else {
					lastThumbPosition = i;
					lastMode = controller.isListMode();
				}
				// Window example: thumbnail mode, first visible 12, 100 items gives j from 12 to
				// 41; list mode gives 12 to 21; with only 15 items the loop stops after 14.
				for (int j = i; (j < i + visiblePositions) && (j < size); j++) {
					Log.i(TAG, "THUMB refresh");
					// Virtual files and folders have no downloadable image, so they are passed
					// over before the cast to AOSFilesystemObject below.
					if ((getListAdapter().getItem(j) instanceof AOSVirtualFile)
							|| (getListAdapter().getItem(j) instanceof AOSFolder)) {
						continue;
					}
					File f = new File(
							((AOSFilesystemObject) getListAdapter().getItem(j))
									.getName());
					// Only picture names whose adapter slot has no thumbnail yet get a request, so
					// repeated passes do not download the same image twice.
					if (!getListAdapter().hasThumb(j)
							&& FileUtilities.isFilePicture(f.getName())) {
						// The image is requested at thumbSize by thumbSize, the maximum thumbnail
						// size reported by the UI helper.
						AOSTask task = controller.DownloadImage(
								(AOSRegularFile) getListAdapter()
										.getItem(j), thumbSize, thumbSize, "fill",
								false);
						// A null task means the controller did not start a download; otherwise the
						// file name becomes the task key, which ImageDownloaded uses to find the
						// adapter item.
						if (task != null) {
							task.setKey(f.getName());
							Log.i("Image download", f.getName());
						} else {
							Log.i("Image download regected", f.getName());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private boolean isFirstResuming = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w("FileM", "onCreate");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.filemanager);
		timeController = new TimeController();
		isPhotoSyncFolderSelected = false;
		isDialogRunning = false;
		dialogContext = getParent();

		model = AOSModel.getInstance();
		if (model == null) {
			AppHelper.reloginApp(this);
		} else {

			if (model == null) {
				model = AOSModel.getInstance(getApplicationContext());
			}

			// The four registrations make this activity receive model callbacks; onDestroy removes
			// the same four.
			model.addNewFolderListener(this);
			model.addFolderListener(this);
			model.addPropertiesListener(this);
			model.addAuthListener(this);

			findViews();

			// The dialog is built once per activity and only shown and hidden afterwards, so its
			// listeners and key field persist across showings.
			encryptionDialog = (InputDialog) createEncryptionDialog();

			searchEdit.setOnClickListener(new SearchEditOnClickListener());
			searchEdit.setOnKeyListener(new SearchEditOnKeyListener());
			searchButton.setOnClickListener(new SearchButtonOnClickListener());
			cancelSearchButton
					.setOnClickListener(new CancelSearchButtonOnClickListener());
			pinButton.setOnClickListener(new PinButtonOnClickListener());
			goToFavoritesButton
					.setOnClickListener(new GoToFavoritesButtonOnClickListener());

			// Item clicks, long clicks and scrolling are each routed to the inner listener classes
			// below.
			grid.setOnItemClickListener(new FileListOnItemClickListener());
			grid.setOnItemLongClickListener(new FileListOnItemLongClickListener());
			grid.setLongClickable(true);
			grid.setOnScrollListener(new FileListOnScrollListener());
			// A long click that returns false from FileListOnItemLongClickListener falls through
			// to this context menu registration.
			registerForContextMenu(grid);

			// Suppresses the reload on the very first onStart, so the first onResume only redraws
			// the controller's current state through OnStateChanged.
			doNotRefresh = true;

			model.getUIHelper().getUIInfo().refreshThumbGutter(this);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// grid is null when onCreate took the relogin branch; the catch keeps saving state
			// from failing then.
			lastVisiblePosition = grid.getFirstVisiblePosition();
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.w(TAG, String.format("onResume %s", toString()));
		Log.w(TAG,
				model.getTabHost().getCurrentTab() + " "
						+ model.getTabHost().getCurrentTabTag());

		timeController.setLastUpdatedTime();
		isActive = true;

		// Several browser activities can share the model, so each resume makes this screen's
		// controller and adapter the current ones.
		model.setCurrentFileBrowserController(controller);
		model.setListAdapter(getListAdapter());
		// Restores the scroll position that listRefresh or onSaveInstanceState recorded, clamped
		// to the grid size.
		setVisibilityForGridItemPosition(lastVisiblePosition);
		// Layout mode is applied on the first resume only; later changes go through the menu,
		// search and back handling, which call refreshFileListMode themselves.
		if(isFirstResuming) {
			refreshFileListMode();
		}
		
		// The adapter's selection flag follows the controller, and the buttons bar is rebuilt when
		// the controller is still in multiselection.
		getListAdapter().setMultiselectionMode(controller.isMultiselectionMode());
		if (controller.isMultiselectionMode() == true) {
			showButtonsBar();
		}

		if (controller.isPinnedBrowser()) {
			showFavorites(false);
		}

		// Puts back the query onPause saved, so a search in progress survives leaving the screen.
		searchEdit.setText(controller.getSearchQuery());

		// onPause stored the half-typed key in the controller; the dialog is reopened and the text
		// put back.
		if (controller.isEncryptionDialogVisible()) {
			showEncryptionDialog();
			encryptionDialog.getKeyEdit().setText(
					controller.getEncryptionKeyInDialog());

		}

		// A reload happens only when onStart set isRefresh and the user is neither searching nor
		// selecting, since listRefresh would drop search results or selections; otherwise the
		// current state is redrawn.
		if (isRefresh && !controller.isSearchMode()
				&& !controller.isMultiselectionMode()) {
			listRefresh(false, true);
		} else {
			OnStateChanged();
		}
		
		// Asks the model to download pinned files on each resume, passing false here and true from
		// the refresh menu item.
		model.DownloadPinnedFiles(false);
		isFirstResuming = false;

	}

	/**
	 * Applies the controller's list or thumbnail mode to the adapter and grid: column width and a
	 * gutter margin on the left, top and right, bottom 0.
	 */
	private void refreshFileListMode() {
		int columnWidth;
		int gutter;
		// Outside the pinned browser, the opposite layout is applied and the adapter notified
		// first, then the target layout below; the pinned browser gets only the target layout.
		if (controller.isListMode()) {
			if (!controller.isPinnedBrowser()) {
				getListAdapter().setListMode(THUMB_MODE);
				columnWidth = model.getUIHelper().getGridColumnWidth(TabletUIHelper.GridMode.THUMB);
				gutter = model.getUIHelper().getUIInfo().getGridGutter();
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)grid.getLayoutParams();
				param.setMargins(gutter, gutter, gutter, 0);
				grid.setLayoutParams(param);
				grid.setColumnWidth(columnWidth);
				getListAdapter().notifyDataSetChanged();
			}

			getListAdapter().setListMode(LIST_MODE);
			columnWidth = model.getUIHelper().getGridColumnWidth(TabletUIHelper.GridMode.LIST);
			gutter = model.getUIHelper().getUIInfo().getListElementInfo().getGutter();
		} else {
			if (!controller.isPinnedBrowser()) {
				getListAdapter().setListMode(LIST_MODE);
				columnWidth = model.getUIHelper().getGridColumnWidth(TabletUIHelper.GridMode.LIST);
				gutter = model.getUIHelper().getUIInfo().getListElementInfo().getGutter();
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)grid.getLayoutParams();
				param.setMargins(gutter, gutter, gutter, 0);
				grid.setLayoutParams(param);
				grid.setColumnWidth(columnWidth);
				getListAdapter().notifyDataSetChanged();
			}

			getListAdapter().setListMode(THUMB_MODE);
			columnWidth = model.getUIHelper().getGridColumnWidth(TabletUIHelper.GridMode.THUMB);
			gutter = model.getUIHelper().getUIInfo().getGridGutter();
		}
		// Final layout for the target mode, using the width and gutter chosen in the branch above.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)grid.getLayoutParams();
		param.setMargins(gutter, gutter, gutter, 0);
		grid.setLayoutParams(param);
		grid.setColumnWidth(columnWidth);
		
		// Re-applying the saved position after the column width changes keeps the same item in
		// view.
		setVisibilityForGridItemPosition(lastVisiblePosition);
	}
	
	@TargetApi(8)
	private void setVisibilityForGridItemPosition(int newPosition) {
		
		/* clamp a position past the end to the last item */
		if (newPosition >= grid.getCount())
			newPosition = grid.getCount() - 1;

		// Selects the given position, which the grid shows first.
		grid.setSelection(Math.max(newPosition, 0));
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.w(TAG, String.format("onPause %s", toString()));
		// Clearing isRefresh here means only a fresh onStart can request a reload.
		isRefresh = false;

		if (controller.isEncryptionDialogVisible()) {
			controller.setEncryptionKeyInDialog(encryptionDialog.getKeyEdit()
					.getText().toString());
		}
		
		isActive = false;

		if (controller.isSearchMode()) {
			String text = searchEdit.getText().toString();
			controller.setSearchQuery(text);
		}

	}

	/**
	 * Toggles search: when already searching it behaves as back; otherwise it clears the query and
	 * enters search mode. Only logged-in, connected, non-pinned browsers react, and true is
	 * returned only when search mode was entered.
	 */
	public boolean onSearchRequested() {
		boolean result = false;
		if (model.isLoggined() && model.isConnection() && (!controller.isPinnedBrowser())) {
			if (this.controller.isSearchMode()) {
				this.onBackPressed();
			} else {
				controller.setSearchQuery("");
				controller.setSearchMode(true);
				result = true;
			}
		}
		return result;

	}

	public void onStart() {
		super.onStart();
		// Consumes the one-shot doNotRefresh flag: if it was set, this start does not reload; the
		// following start will.
		isRefresh = !doNotRefresh;
		doNotRefresh = false;
		// Resetting the last position guarantees that the delayed thumbnail pass sends requests
		// even if the grid did not move.
		lastThumbPosition = -1;
		handler.postDelayed(thumbImageDownloader, thumbRefreshDelay);
		Log.w(TAG, String.format("onStart %s", toString()));
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", toString()));
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, String.format("onStop %s", toString()));
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These balance the four add...Listener calls in onCreate, which made none without a model.
		if (model != null) {
			model.removeNewFolderListener(this);
			model.removeFolderListener(this);
			model.removePropertiesListener(this);
			model.removeAuthListener(this);
		}
		Log.w(TAG, String.format("onDestroy %s", toString()));

	}

	@Override
	public void onBackPressed() {
		Log.w(TAG, "ON BACK PRESS "+System.currentTimeMillis() );
		// Any rotation lock from an open dialog or context menu is lifted first.
		model.enableRotation(this);
		// timeController's time is stamped in onResume, and back presses are ignored while it
		// reports the button unavailable.
		if (!timeController.isButtonAvailable()) {
			Log.w(TAG, "ON BACK PRESS forbiden");
		} else if (controller.isMultiselectionMode() == true) {
		    cancelMultiselection();
		} else if (controller.isSearchMode() == true) {
			controller.setSearchMode(false);
			// setUIsearchWait switched a thumbnail view to list mode and set wasThumbsState, so
			// leaving search restores thumbnails and clears the flag.
			if(!getController().isSearchMode() && wasThumbsState) {
				getController().setListMode(false);
				refreshFileListMode();
				getListAdapter().notifyDataSetChanged();
				Log.e("CHANGEMODE", "THUMBS");
				wasThumbsState = false;
			}
			listRefresh(false, false);
			resetVisibilityForGridItemPosition();
			// The query is cleared only after the reload, so search state does not carry into the
			// folder list.
			controller.setSearchQuery(null);
		} else {
			// With no connection, back sends the user to the home screen instead of finishing the
			// activity.
			if (controller.getState() == FileBrowserStates.NO_CONNECTION) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				// At the root, the pinned browser also goes home, while the online browser marks
				// the storage browser as stopped and finishes through the default back handling.
				if (controller.isRootFolder()) {
					if(controller.isPinnedBrowser()) {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else {
						model.setStorageBrowserStarted(false);
						super.onBackPressed();
						controller.setSyncBox(false);
					}
				} else {
					// Going up one folder leaves any selection mode, hides the page bar, asks the
					// controller for the previous folder and reloads it with cache, then resets
					// the scroll to the top.
					controller.setMultiselectionMode(false);
					controller.setSelectionMode(FileBrowserController.SINGLE_SELECTION);
					showPageLoadingBar(false);
					controller.PreviousFolderList();
					listRefresh(false, true);
					refreshFileListMode();
					resetVisibilityForGridItemPosition();
					setTitle(controller.getCurrentFolder());
				}
			}
			
			try {
				// Failures from the tab activity are caught so a back press cannot crash the
				// screen.
				model.getTabActivity().refreshActionMenuPanel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scrolls to the first item and re-applies the layout, used after entering or leaving a
	 * folder.
	 */
	private void resetVisibilityForGridItemPosition() {
		lastVisiblePosition = 0;
		setVisibilityForGridItemPosition(0);
		getListAdapter().notifyDataSetChanged();
		refreshFileListMode();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.filelistmenu, menu);
		mMenu = menu;
		return !deprecateMenuShowing;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("Menu", "onPrepareOptionsMenu");
		FileBrowserStates state = controller.getState();
		boolean result = false;
		// The list_mode item always offers the other mode: the list icon and title while
		// thumbnails are shown, the thumbnail ones in list mode.
		if (!controller.isListMode()) {
			menu.findItem(R.id.list_mode).setIcon(R.drawable.list)
					.setTitle(R.string.list_mode);
		} else {
			menu.findItem(R.id.list_mode).setIcon(R.drawable.thumb)
					.setTitle(R.string.thumb_mode);
		}

		// During multiselection only the selection-related items stay visible.
		if (getListAdapter().isMultiselectionMode() == true) {
			menu.findItem(R.id.cancel).setVisible(false);
			if (controller.isFilePicker() == true) {
				menu.findItem(R.id.pin).setVisible(false);
			}
			menu.findItem(R.id.refresh).setVisible(false);
			menu.findItem(R.id.multiselect).setVisible(false);
			menu.findItem(R.id.list_mode).setVisible(false);
			menu.findItem(R.id.actions_menu).setVisible(false);
			menu.findItem(R.id.search).setVisible(false);
		} else {
			menu.findItem(R.id.refresh).setVisible(true);
			// Mode, multiselect and search are offered only once a folder listing is finished or
			// refreshing; search is never offered in the pinned browser.
			if( (state == FileBrowserStates.FOLDERLIST_FINISHED) || (state == FileBrowserStates.FOLDERLIST_REFRESHING) ) {
				menu.findItem(R.id.list_mode).setVisible(true);
				menu.findItem(R.id.multiselect).setVisible(true);
				if(controller.isPinnedBrowser()) {
					menu.findItem(R.id.search).setVisible(false);
				} else {
					menu.findItem(R.id.search).setVisible(true);
				}
			} else {
				menu.findItem(R.id.list_mode).setVisible(false);
				menu.findItem(R.id.multiselect).setVisible(false);
				menu.findItem(R.id.search).setVisible(false);
			}

			// Every failed state keeps refresh visible so the user can retry.
			if ((state == FileBrowserStates.FOLDERLIST_FAILED)||(state == FileBrowserStates.LOGIN_FAILED)|| (state == FileBrowserStates.SEARCH_FAILED)||(state == FileBrowserStates.STORAGECONFIG_FAILED)) {
				menu.findItem(R.id.refresh).setVisible(true);
			}

			// No actions menu at the root "/" or, for a sync box, at "/SYNC:/".
			if (model.getCurrentPath().equals("/") || model.isSyncBox() && model.getCurrentPath().equals("/SYNC:/")) {
				menu.findItem(R.id.actions_menu).setVisible(false);
			} else {
				menu.findItem(R.id.actions_menu).setVisible(true);
			}

			// An empty list has nothing to switch mode on or select, so both items are hidden.
			if (getListAdapter().getCount() == 0) {
				menu.findItem(R.id.list_mode).setVisible(false);
				menu.findItem(R.id.multiselect).setVisible(false);
			} else {
				menu.findItem(R.id.list_mode).setVisible(true);
				menu.findItem(R.id.multiselect).setVisible(true);
			}

			// Searching, being offline or having corrupted box data hides the browsing actions;
			// refresh then stays only when offline or corrupted.
			if (controller.isSearchMode() || !model.isConnection()|| controller.isBoxDataCorrupted()) {
				menu.findItem(R.id.actions_menu).setVisible(false);
				menu.findItem(R.id.pin).setVisible(false);
				menu.findItem(R.id.list_mode).setVisible(false);
				menu.findItem(R.id.search).setVisible(false);
				menu.findItem(R.id.multiselect).setVisible(false);

				if (!model.isConnection()) {
					menu.findItem(R.id.refresh).setVisible(true);
					// Offline, a browser that is not online-only and still has items keeps mode
					// switching and multiselection.
					if (!controller.isOnlineBrowser() && (getListAdapter().getCount()) > 0) {
						menu.findItem(R.id.list_mode).setVisible(true);
						menu.findItem(R.id.multiselect).setVisible(true);
					}
				} else {
					menu.findItem(R.id.refresh).setVisible(false);
				}
				
				if (controller.isBoxDataCorrupted()) {
					menu.findItem(R.id.refresh).setVisible(true);
				}
			}

			// The file picker only allows selecting: every item except multiselect is hidden.
			if (controller.isFilePicker()) {
				menu.findItem(R.id.refresh).setVisible(false);
				menu.findItem(R.id.actions_menu).setVisible(false);
				menu.findItem(R.id.pin).setVisible(false);
				menu.findItem(R.id.list_mode).setVisible(false);
				menu.findItem(R.id.search).setVisible(false);
				menu.findItem(R.id.multiselect).setVisible(true);
			}

			// A locked box hides refresh, overriding every earlier decision.
			if (controller.isMagicBoxLocked()) {
				menu.findItem(R.id.refresh).setVisible(false);

			}
		}

		// Whatever the branches above decided, these three items end up hidden.
		menu.findItem(R.id.actions_menu).setVisible(false);
		menu.findItem(R.id.pin).setVisible(false);
		menu.findItem(R.id.cancel).setVisible(false);

		// Returning false in search mode keeps the options menu from showing; the visibility flag
		// follows the result.
		if (controller.isSearchMode() == true) {
			setOptionsMenuVisible(false);
			result = false;
		} else {
			setOptionsMenuVisible(true);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh clears the error panels and forces a reload; the pinned browser, when logged
			// in, also re-downloads pinned files with true.
			hideNoConnection();
			hideBoxDataCorrupted();
			listRefresh(true, true);
		    if (this.controller.isPinnedBrowser() && model.isLoggined()) {
		    	model.DownloadPinnedFiles(true);
		    }
			break;
		case R.id.actions_menu:
			showDialog(PIN);
			break;
		case R.id.pin:
			// The first tap enters selection with every pinned item preselected; the second tap,
			// already in selection, pins through the model and leaves selection.
			if (getListAdapter().isMultiselectionMode() == true) {
				model.Pin();
				getListAdapter().setMultiselectionMode(false);
				getListAdapter().notifyDataSetChanged();
			} else {
				getListAdapter().setMultiselectionMode(true);
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					if (model.isPinned((AOSFilesystemObject) getListAdapter().getItem(i))) {
						getListAdapter().setSelected(i, true);
					} else {
						getListAdapter().setSelected(i, false);
					}
				}
				getListAdapter().notifyDataSetChanged();
			}
			break;
		case R.id.search:
			// Entering search starts from an empty query; the controller's state change then shows
			// the search bar through OnStateChanged.
			controller.setSearchQuery("");
			controller.setSearchMode(true);
			refreshFileListMode();
			getListAdapter().notifyDataSetChanged();
			break;
		case R.id.list_mode:
			// Flips the controller's mode and re-applies the grid layout to match.
			controller.setListMode(!controller.isListMode());
			refreshFileListMode();
			getListAdapter().notifyDataSetChanged();
			break;
		case R.id.multiselect:
			// Multiselection always starts with nothing selected.
			controller.setMultiselectionMode(true);
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				getListAdapter().setSelected(i, false);
			}
			getListAdapter().notifyDataSetChanged();
			showButtonsBar();
			break;
		case R.id.cancel:
			cancelMultiselection();
			hideButtonsBar();
			break;

		}
		// Any item click counts as closing the menu for OnStateChanged's reopen logic.
		setOptionsMenuVisible(false);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {

		super.onOptionsMenuClosed(menu);
		setOptionsMenuVisible(false);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		model.disableRotation(this);
		MenuInflater inflater = getMenuInflater();
		Log.i(TAG, "Context menu opened " + contextMenuType);
		if (getContextMenuType() == ContextMenuType.CONTEXT_MENU) {

			inflater.inflate(R.menu.contextmenu, menu);
			// The header and choices come from the item that FileListOnItemLongClickListener
			// stored in the controller just before the menu opened.
			AOSFilesystemObject item = controller.getSelectedItem();
			menu.setHeaderTitle(item.getName());
			MenuItem subMenuItem = menu.findItem(R.id.open);
			// Open is offered only for non-folders; folders are entered with a normal click.
			if (subMenuItem != null) {
				subMenuItem.setVisible(!(item instanceof AOSFolder));
			}
			subMenuItem = menu.findItem(R.id.pin);
			if (subMenuItem != null) {
				// Folders cannot be pinned; for files the label reflects the controller's current
				// pinned state.
				if (item instanceof AOSFolder) {
					subMenuItem.setVisible(false);

				} else {
					subMenuItem.setVisible(true);
					if (controller.isPinned()) {
						subMenuItem.setTitle(R.string.unpin);
					} else {
						subMenuItem.setTitle(R.string.pin);
					}
				}
			}

			// Version history is offered only for regular files.
			subMenuItem = menu.findItem(R.id.versions);
			if (subMenuItem != null) {
				subMenuItem.setVisible(controller.getSelectedItem() instanceof AOSRegularFile);
			}

			// Properties stays hidden in this menu; folder properties are reached through the
			// actions dialog instead.
			subMenuItem = menu.findItem(R.id.properties);
			if (subMenuItem != null) {
				subMenuItem.setVisible(false);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The flag is cleared before acting, so onContextMenuClosed re-enables rotation unless a
		// handler sets it again.
		isDialogRunning = false;
		Log.i(TAG, "Context menu item selected " + contextMenuType);
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {

		case R.id.open:
			try {
				int pos = info.position;
				AOSFilesystemObject fileObject = (AOSFilesystemObject) getListAdapter().getItem(pos);
				// Opening needs enough space on the device for the file, checked by the
				// controller; the false argument means no picture gallery, so pictures go straight
				// to preview.
				if (controller.isAppropriateSize(fileObject)) {
					processItemClick(fileObject, pos, false);
				} else {
					showNoFreeSpaceOnSdDialog(model.getCurrentActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.pin:
			int pos = info.position;
			AOSFilesystemObject fileObject = (AOSFilesystemObject) getListAdapter().getItem(pos);
			// Only pinning needs space; unpinning a file that no longer fits still goes ahead.
			if (!controller.isPinned() && !controller.isAppropriateSize(fileObject)){
				showNoFreeSpaceOnSdDialog(getParent());
			} else {
				pinSelectedItem();
			}
			break;
		case R.id.versions:
			showVersions();
			break;
		case R.id.properties:
			showItemProperties();
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		Log.i(TAG, "Context menu closed " + contextMenuType
				+ " isDialogRunning = " + isDialogRunning);
		// Rotation is re-enabled on close unless a dialog opened from the menu needs it held, in
		// which case only the flag is reset.
		if (!isDialogRunning) {
			model.enableRotation(this);
		} else {
			isDialogRunning = false;
		}
		Log.d(TAG,
				"isDialogRunning = " + Boolean.toString(isDialogRunning)
						+ " enableRotation("
						+ Boolean.toString(!isDialogRunning) + ")");
		super.onContextMenuClosed(menu);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Log.i("FM", "onCreateDialog");
		switch (id) {
		// Dialog ids reuse LIST_MODE (0) for the item dialog and PIN (2) for the actions dialog.
		// dismissDialog(LIST_MODE) in ContextDialog relies on this.
		case LIST_MODE:
			dialog = createContextDialog();
			break;
		case PIN:
			dialog = createActionSubDialog();
			break;
		// Any other id produces no dialog.
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult ");
	}

	@Override
	public void FolderUpdated(AOSTask task) {
		// Only the controller's current folder-list task hides the page-loading bar, which is what
		// lets loadNextPage start the next page.
		if(controller.isValidFolderListTask(task)) {
			showPageLoadingBar(false);
		}
	}

	@Override
	public void FileDownloaded(AOSTask task) {
	}

	/**
	 * Requests picture thumbnails for up to 10 regular files from the first visible position,
	 * without the repeat check the thumbnail Runnable makes.
	 */
	private void refreshThumbs() {
		try {
			int thumbSize = model.getUIHelper().getMaximumPictureThumbSize();
			int i = grid.getFirstVisiblePosition();
			int visiblePositions = 10;
			int size = getListAdapter().getCount();

			for (int j = i; (j < (i + visiblePositions)) && (j < size); j++) {
				if ((getListAdapter().getItem(j) instanceof AOSVirtualFile)) {
					continue;
				}
				if (!(getListAdapter().getItem(j) instanceof AOSRegularFile)) {
					continue;
				}

				File f = new File(
						((AOSFilesystemObject) getListAdapter().getItem(j))
								.getName());
				if (FileUtilities.isFilePicture(f.getName())) {
					AOSTask task = controller.DownloadImage((AOSRegularFile) getListAdapter()
							.getItem(j), thumbSize, thumbSize, "fill", false);
					if (task != null) {
						task.setKey(f.getName());
					}
					Log.i("Image download", f.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void refreshVirtualItems() {
		// Adds the controller's virtual items when a listing is finished or refreshing, then sets
		// back the state read before, so the state seen afterwards is the one from before the
		// call.
		FileBrowserStates state = controller.getState();
		if (state == FileBrowserStates.FOLDERLIST_FINISHED || state == FileBrowserStates.FOLDERLIST_REFRESHING) {
			Log.w(TAG, "addVirtualItems() from refreshVirtualItems()");
			controller.addVirtualItems();
			getListAdapter().notifyDataSetChanged();
			controller.setState(state);
		}
	}

	@Override
	public void ImageDownloaded(AOSTask task) {
		if (task.error() != null) {
			File file = new File(((StorageFileFeederTask) task).getDestination());
			Log.i(TAG, "refreshThumbs()end Image failed" + file.getName());
		} else {
			File file = new File(((StorageFileFeederTask) task).getDestination());
			Log.i(TAG, "refreshThumbs()end Image obtained" + file.getName());
			Log.i(TAG, "refreshThumbs()end Image obtained" + file.length() + " B");
			try {
				// The task key is the file name set when the download was requested, so the
				// adapter attaches the saved image to the item with that name.
				listAdapter.setImageForItem(task.getKey(), file.getAbsolutePath());
				listAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showFavorites(boolean enabled) {
		try {
			getListAdapter().setShowFavorites(enabled);
			getListAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showTitle() {
	}

	public void hideTitle() {
	}

	public void hideSearch() {
		try {
			searchBar.setVisibility(View.GONE);
			searchEdit.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			cancelSearchButton.setVisibility(View.GONE);
			resultSearchMessage.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike hideSearch, the result message is left as it is.
	 */
	public void showSearch() {
		try {
			searchBar.setVisibility(View.VISIBLE);
			searchEdit.setVisibility(View.VISIBLE);
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			searchButton.setVisibility(View.VISIBLE);
			cancelSearchButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both listeners dismiss their dialog and lift the rotation lock that showSizeAlertDialog or
	 * showNoFreeSpaceOnSdDialog set.
	 */
	DialogInterface.OnClickListener dialogCancelClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			model.enableRotation(FileBrowserActivity.this);

		}
	};
	DialogInterface.OnClickListener NoFreeSpaceCancelListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			model.enableRotation(FileBrowserActivity.this);

		}
	};

	/**
	 * Shows a modal size alert on the given activity and locks rotation until Close is pressed.
	 */
	public void showSizeAlertDialog(Activity context) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.app_name));
		dialog.setMessage(context.getString(R.string.size_alert_dialog));
		dialog.setNegativeButton(context.getString(R.string.close),
				dialogCancelClickListener);
		AlertDialog alert = dialog.create();
		alert.show();
		model.disableRotation(this);

	}

	/**
	 * Callers pass either the model's current activity or the parent activity as the window to
	 * attach to.
	 */
	public void showNoFreeSpaceOnSdDialog(Activity context) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.no_free_space_sd_title));
		dialog.setMessage(context.getString(R.string.no_free_space_sd));
		dialog.setNegativeButton(context.getString(R.string.close),
				NoFreeSpaceCancelListener);
		AlertDialog alert = dialog.create();
		alert.show();
		model.disableRotation(this);

	}

	private boolean addVirtualItems() {
		return false;
	}

	/**
	 * Full-screen loading message: all other message panels are hidden first so only one is
	 * visible.
	 */
	public void showProgress() {
		hideMessage();
		try {
			progress.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.loading);
			hideNoConnection();
			hideBoxDataCorrupted();
			hideEmptyFavorite();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isBackgroundRefreshing = false;

	/**
	 * A background refresh is shown as a flag the tab activity reads through IsRefreshing, not as
	 * the full progress bar.
	 */
	public void showSmallProgress() {
		isBackgroundRefreshing = true;
		model.getTabActivity().refreshTabTitlePanel();
	}

	public boolean isProgressVisible() {
		return progress.getVisibility() == View.VISIBLE;
	}

	public void hideProgress() {

		try {
			progress.setVisibility(View.INVISIBLE);
			messageText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void hideSmallProgress() {
		isBackgroundRefreshing = false;
		model.getTabActivity().refreshTabTitlePanel();
	}

	/**
	 * Resets the progress and message views, then chooses a panel by string id instead of always
	 * showing text.
	 */
	public void showMessage(int stringId) {
		hideEmptyFavorite();
		progress.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		resultSearchMessage.setVisibility(View.GONE);
		try {

			// An empty list in the picker or pinned browser shows the empty-favorites panel
			// instead of text.
			if (stringId == R.string.empty_list){
				if (controller.isFilePicker()) {
					showEmptyFavorite();
					return;
				}  else if(controller.isPinnedBrowser()){
					showEmptyFavorite();
					return;
				} 
			} else if (stringId == R.string.connection_problem) {
				if (controller.isOnlineBrowser()) {
					showNoConnection();
				}
				return;
			} else if (stringId == R.string.error){
				return;
			}
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(stringId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideMessage() {
		try {
			progress.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
			messageText.setText("");
			hideEmptyFavorite();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showEmptyFavorite() {
		try {
			emptyFavoriteLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void hideEmptyFavorite() {
		try {
			if (emptyFavoriteLayout != null) {
				emptyFavoriteLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears the list so no stale items show behind the corrupted-data panel, and hides the
	 * no-connection panel so only one panel is visible.
	 */
	public void showBoxDataCorrupted() {
		try {
			hideNoConnection();
			hideTitle();
			getListAdapter().clear();
			getListAdapter().notifyDataSetChanged();
			boxDataCorruptedView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideBoxDataCorrupted() {
		try {
			boxDataCorruptedView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same clearing as showBoxDataCorrupted, with the two panels swapped.
	 */
	public void showNoConnection() {
		try {
			hideBoxDataCorrupted();
			hideTitle();
			getListAdapter().clear();
			getListAdapter().notifyDataSetChanged();
			noConnectionLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void hideNoConnection() {
		try {
			if (noConnectionLayout != null) {
				noConnectionLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showButtonsBar() {
		// The pin button starts hidden; refreshButtonsBar shows it again only for a selection it
		// can act on.
		try {
			pinButton.setVisibility(View.GONE);
			refreshButtonsBar();
			model.getTabActivity().refreshActionMenuPanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideButtonsBar() {
		try {
			buttonsBar.setVisibility(View.GONE);
			pinButton.setVisibility(View.GONE);
			model.getTabActivity().refreshActionMenuPanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelMultiselection() {
		// Leaves multiselection, clears every selection and hides the bar; the catch keeps a
		// failure here from interrupting back handling.
		try {
			controller.setMultiselectionMode(false);
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				getListAdapter().setSelected(i, false);
			}
			getListAdapter().notifyDataSetChanged();
			getListAdapter().notifyDataSetChanged();
			hideButtonsBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores a search screen from outside: the query text, search bar visible, and search mode
	 * set on the model.
	 */
	public void restoreSearchMode(String searchString) {
		searchEdit.setText(searchString);
		hideProgress();
		showSearch();
		model.setSearchMode(true);
	}
	
	/**
	 * setMargins takes pixels: true gives a 40-pixel top margin, used when search results are
	 * shown; false removes it.
	 */
	public void changeProgressLayoutMargin(boolean result) {
		progressAndlistMessageViewLayout = (LinearLayout) findViewById(R.id.progressAndlistMessageViewLayout);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)progressAndlistMessageViewLayout.getLayoutParams();
		
		if(result) {
			params.setMargins(0, 40, 0, 0);
			progressAndlistMessageViewLayout.setLayoutParams(params);
		} else {
			params.setMargins(0, 0, 0, 0);
			progressAndlistMessageViewLayout.setLayoutParams(params);
		}
	}

	public void setContextMenuType(ContextMenuType type) {
		this.contextMenuType = type;
	}

	public ContextMenuType getContextMenuType() {
		return this.contextMenuType;
	}

	private void findViews() {
		// Must run after setContentView, since every lookup reads the filemanager layout.
		resultSearchMessage = (TextView) findViewById(R.id.search_result_messege);
		grid = (GridView) findViewById(R.id.fileGridView);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		messageText = (TextView) findViewById(R.id.listMessageView);
		searchEdit = (EditText) findViewById(R.id.searchText);
		searchButton = (ImageButton) findViewById(R.id.searchButton);
		cancelSearchButton = (ImageButton) findViewById(R.id.cancelSearchButton);
		pinButton = (Button) findViewById(R.id.pinButton);
		buttonsBar = (LinearLayout) findViewById(R.id.buttonsBar);
		searchBar = (LinearLayout) findViewById(R.id.searchBar);
		emptyFavoriteLayout = (LinearLayout) findViewById(R.id.emptyFavoriteLayout);
		noConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionLayout);
		goToFavoritesButton = (Button) findViewById(R.id.goToFavoritesButton);
		createButton = (Button) findViewById(R.id.createButton);
		uploadButton = (Button) findViewById(R.id.uploadButton);
		emptySyncDescription = (TextView) findViewById(R.id.textView2);

		boxDataCorruptedView = findViewById(R.id.boxDataCorruptedPanel);
		// The support text is HTML; LinkMovementMethod makes its links clickable.
		TextView contactSupport = (TextView)boxDataCorruptedView.findViewById(R.id.contactSupport);
		String htmlRef = getResources().getString(R.string.html_contact_support);
		contactSupport.setText(Html.fromHtml(htmlRef));
		contactSupport.setMovementMethod(LinkMovementMethod.getInstance());
		
		pageLoadingBar = findViewById(R.id.pageLoadingBar);
		loadingPageTextView = (TextView)pageLoadingBar.findViewById(R.id.pageTextView);

	}
	private View pageLoadingBar;
	private TextView loadingPageTextView;
	
	/**
	 * The bar shows only when asked and the controller still has rows left on the server; its
	 * visibility also serves as the loading-in-progress flag read by isActivePageLoading.
	 */
	private void showPageLoadingBar(boolean canShow) {
		boolean canLoad = false;
		if(canShow) {
			if(controller.isAllDataLoadedFromServer()) {
				canLoad = false;
			} else {
				canLoad = true;
			}
		} else {
			canLoad = canShow;
		}
		
		if(canLoad) {
			refreshPageLoadingBar();
			pageLoadingBar.setVisibility(View.VISIBLE);
		} else {
			pageLoadingBar.setVisibility(View.GONE);
		}
	}
	
	private void refreshPageLoadingBar() {
		// Example with 50 rows per page: 120 rows loaded gives page 120/50+1 = 3; 100 total rows
		// gives round(2.0+0.49) = 2 pages and 101 gives round(2.02+0.49) = 3, so the text reads
		// like "(3/3)".
		final float pageSize = 50.0f;
		long loadingPage = controller.getRowsCount()/((long)pageSize) + 1;
		long totalPageCount = Math.round(controller.getTotalRows() / pageSize + 0.49);

        loadingPageTextView.setText(String.format(
        		getString(R.string.loading) + " (%d/%d)", loadingPage, totalPageCount));
	}

	private void search() {
		// The query goes to the controller and to the adapter, which uses it as the adapter's
		// search text.
		String query = searchEdit.getText().toString();
		controller.setSearchQuery(query);
		getListAdapter().setSearchText(query);
		// A non-empty query clears the list and starts the controller's search; the results arrive
		// through state changes.
		if ((query != null) && (!query.equals(""))) {
			Log.i(TAG, "Search - start searc - search query = " + query);
			getListAdapter().clear();
			getListAdapter().notifyDataSetChanged();
			controller.setSearchQuery(query);
			controller.Search(query);
		} else {
			// An empty query leaves search mode and reloads the folder; if the list is still empty
			// right after, the state is set to FOLDERLIST_STARTED so the loading layout shows.
			Log.i(TAG, "Search - canceled because search query is empty");
			controller.setSearchMode(false);
			listRefresh(false, true);
			if(listAdapter.getCount() == 0) {
				controller.setState(FileBrowserStates.FOLDERLIST_STARTED);
			}
		}
	}

	private Dialog createContextDialog() {
		// Dialogs attach to the parent activity's window when there is one, and to this activity
		// otherwise.
		Context dialogContext = getParent();
		if (dialogContext == null) {
			dialogContext = this;
		}
		return new ContextDialog(dialogContext);
	}

	/**
	 * Builds the key prompt: OK and the keyboard's Enter action both accept a non-empty key, set
	 * it on the controller and reload; Cancel and dismissal both leave through onBackPressed.
	 */
	private Dialog createEncryptionDialog() {
		Context dialogContext = getParent();
		if (dialogContext == null) {
			dialogContext = this;
		}
		encryptionDialog = new InputDialog(dialogContext,
				getString(R.string.encription_dialog_title),
				getString(R.string.encription_dialog_message), true);
		encryptionDialog.setOkListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty or missing key keeps the dialog open and repeats the prompt message.
				if ((encryptionDialog.getResult() != null)
						&& !encryptionDialog.getResult().equals("")) {
					// Order: the key is set before listRefresh so the reload uses it, and the key
					// field is cleared afterwards so the next showing starts empty.
					controller.setEncryptionKey(encryptionDialog.getResult());
					listRefresh(false, true);
					encryptionDialog.dismiss();
					controller.setEncryptionDialogVisible(false);
					encryptionDialog.getKeyEdit().setText("");
					// Re-enables rotation, which showEncryptionDialog disabled.
					model.enableRotation(model.getCurrentActivity());

				} else {
					AppHelper.showMessage(
							FileBrowserActivity.this,
							getString(R.string.encription_dialog_message));
				}

			}
		});
		encryptionDialog.setCancelListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancelling the dialog without a key backs out of the folder that asked for it.
				encryptionDialog.dismiss();
				controller.setEncryptionDialogVisible(false);
				encryptionDialog.getKeyEdit().setText("");
				onBackPressed();
			}
		});

		encryptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				encryptionDialog.dismiss();
				controller.setEncryptionDialogVisible(false);
				encryptionDialog.getKeyEdit().setText("");
				onBackPressed();
			}
		});
		EditText keyEdit = encryptionDialog.getKeyEdit();
		keyEdit.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of an Enter sent as an editor action submits, so one press does
				// not submit twice.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					if ((encryptionDialog.getResult() != null)
							&& !encryptionDialog.getResult().equals("")) {
						controller.setEncryptionKey(encryptionDialog
								.getResult());
						listRefresh(false, true);
						encryptionDialog.dismiss();
						controller.setEncryptionDialogVisible(false);
						encryptionDialog.getKeyEdit().setText("");
						model.enableRotation(model.getCurrentActivity());

					} else {
						AppHelper.showMessage(
								FileBrowserActivity.this,
								getString(R.string.encription_dialog_message));
					}
				}
				// Returning false lets the EditText process the key as well.
				return false;
			}
		});
		return encryptionDialog;
	}

	/**
	 * Builds the actions dialog: its properties button opens PropertiesActivity for the current
	 * folder rather than for a selected item.
	 */
	private Dialog createActionSubDialog() {
		Context dialogContext = getParent();
		if (dialogContext == null) {
			dialogContext = this;
		}
		Dialog dialog = new Dialog(dialogContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.actionsubdialog);
		dialog.setTitle("");
		dialog.findViewById(R.id.propertiesButton).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// The current folder becomes the model's selected item so
						// PropertiesActivity reads the folder.
						model.setSelectedItem(model.getCurrentFolderItem());
						Intent i = new Intent(FileBrowserActivity.this,
								PropertiesActivity.class);
						startActivity(i);
						// PIN is this dialog's id in onCreateDialog.
						dismissDialog(PIN);

					}
				});

		return dialog;

	}

	/**
	 * Item dialog built by onCreateDialog for id LIST_MODE; it acts on the model's selected item
	 * and dismisses itself through that id.
	 */
	private class ContextDialog extends Dialog {

		public TextView captionText;
		public Button openButton;
		public Button pinButton;
		public Button propertiesButton;

		public ContextDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.filemanagerdialog);

			openButton = (Button) findViewById(R.id.folderButton);
			pinButton = (Button) findViewById(R.id.pinButton);
			propertiesButton = (Button) findViewById(R.id.propertiesButton);
			captionText = (TextView) findViewById(R.id.captionText);

			// Entering a folder here goes through the model rather than the controller: it sets
			// the folder name, starts the next listing, clears the list and leaves search.
			openButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					File dir = new File(model.getSelectedItem().getPath());
					model.setCurrentFolder(dir.getName());
					showProgress();
					model.NextFolderList(model.getSelectedItem());
					model.setState(AOSModel.FILES_GETTING);
					FileBrowserActivity.this.setTitle(model.getCurrentFolder());
					getListAdapter().clear();
					getListAdapter().notifyDataSetChanged();
					model.setSearchMode(false);
					searchEdit.setText("");
					dismissDialog(LIST_MODE);
				}
			});

			pinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pinSelectedItem();
					dismissDialog(LIST_MODE);
				}
			});

			propertiesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showItemProperties();
					dismissDialog(LIST_MODE);

				}
			});
		};

		@Override
		public void show() {
			captionText
					.setText(model.getSelectedItem().getName());
			if (model.isPinned()) {
				pinButton.setText(R.string.unpin);
			} else {
				pinButton.setText(R.string.pin);
			}
			openButton.setVisibility(View.GONE);
			pinButton.setVisibility(View.VISIBLE);
			model.isSearchMode();
			if (model.getSelectedItem() instanceof AOSFolder) {
				pinButton.setVisibility(View.GONE);
			} else {
				pinButton.setVisibility(View.VISIBLE);
			}
			super.show();
		}

	}

	/**
	 * Reads the "_data" column of the first row for a content Uri; returns null when there is no
	 * cursor, no row, or the query throws.
	 */
	private String getPath(Uri uri) {
		try {
			String[] projection = { "_data" };
			Cursor cursor = managedQuery(uri, projection, null, null, null);

			if (cursor != null) {
				int column_index = cursor
						.getColumnIndex("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both wrappers compare names exactly, case included, against the current adapter items.
	 */
	private boolean isFileInList(String name) {
		return isItemInList(name, false);
	}

	private boolean isFolderInList(String name) {
		return isItemInList(name, true);
	}

	/**
	 * Returns false as soon as the name contains any of the listed characters; an empty name
	 * passes.
	 */
	private boolean isValidName(String s) {
		boolean result = false;
		String[] wrongSymbols = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };
		for (int i = 0; i < wrongSymbols.length; i++) {
			if (s.contains(wrongSymbols[i])) {
				return result;
			}
		}
		result = true;
		return result;
	}

	/**
	 * Returns the first forbidden character in the array's order, not in the name's order: "a:b*"
	 * gives ":" because ":" is checked before "*"; null when none is found.
	 */
	private String getNameError(String s) {
		String[] wrongSymbols = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };
		for (int i = 0; i < wrongSymbols.length; i++) {
			if (s.contains(wrongSymbols[i])) {
				return wrongSymbols[i];
			}
		}
		return null;
	}

	/**
	 * Folders match only AOSFolder items and files only AOSRegularFile items, so a file and a
	 * folder may share a name without a match.
	 */
	private boolean isItemInList(String name, boolean isFolder) {
		int numberOfItemsInFolder = getListAdapter().getCount();
		for (int i = 0; i < numberOfItemsInFolder; i++) {
			if (isFolder) {
				if (getListAdapter().getItem(i) instanceof AOSFolder) {
					if (((AOSFolder) getListAdapter().getItem(i)).getName().equals(name)) {
						return true;
					}
				}
			} else {
				if (getListAdapter().getItem(i) instanceof AOSRegularFile){
					if (((AOSRegularFile) getListAdapter().getItem(i)).getName().equals(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private class SearchEditOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// A search box with input type TYPE_NULL is switched to text input and the soft
			// keyboard toggled open.
			if (searchEdit.getInputType() == InputType.TYPE_NULL) {
				searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				InputMethodManager imm = (InputMethodManager) FileBrowserActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(
						searchEdit.getApplicationWindowToken(),
						0, 0);
			}
		}
	}

	private class SearchEditOnKeyListener implements View.OnKeyListener {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			Log.d("keyb", searchEdit.getText().toString());
			// Same editor-action Enter filter as the encryption dialog: the keyboard is hidden,
			// then the search runs.
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				InputMethodManager imm = (InputMethodManager) FileBrowserActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchEdit.getApplicationWindowToken(), 0);
				search();
			}
			return false;
		}
	}

	private class SearchButtonOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// The too-many-results note is hidden before a new search starts.
			resultSearchMessage.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) FileBrowserActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					searchEdit.getApplicationWindowToken(), 0);
			
			search();
		}
	}

	private class CancelSearchButtonOnClickListener implements
			View.OnClickListener {

		public void onClick(View v) {
			// Only clears the text; search mode stays on until a search runs with an empty query
			// or back is pressed.
			searchEdit.setText("");
		}
	}

	private class PinButtonOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Pins through the controller, then leaves selection; in the pinned browser the
			// controller's history is also saved.
			controller.Pin();
			cancelMultiselection();
			if(controller.isPinnedBrowser()) {
				controller.saveHistory();
			}
		}
	}

	private class GoToFavoritesButtonOnClickListener implements
			View.OnClickListener {

		public void onClick(View v) {
			// Switches the tab host to the tab with TabViewActivity.PinnedID.
			model.getTabHost().setCurrentTab(TabViewActivity.PinnedID);

		}
	}

	private class FileListOnItemClickListener implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Log.i("FM", "onItemClick");
			AOSFilesystemObject fileObject = (AOSFilesystemObject) getListAdapter().getItem(position);
			// A click on a file that does not fit on the device is still allowed in
			// multiselection, where it only toggles selection.
			boolean isAppropriateSize = controller.isAppropriateSize(fileObject);
			boolean isMultiSelectable = controller.isMultiselectionMode();
			if (isAppropriateSize || isMultiSelectable) {
				processItemClick(fileObject, position, true);
			} else {
				showNoFreeSpaceOnSdDialog(getParent());	
			}
		}
	}

	private class FileListOnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Log.i("FM", "onItemLongClick");
			boolean result = true;
			if (getListAdapter().isMultiselectionMode() == false) {
				AOSFilesystemObject item = (AOSFilesystemObject) grid
						.getItemAtPosition(position);
				// The item is stored on both controller and model because the context menu reads
				// the controller and ContextDialog reads the model.
				controller.setSelectedItem(item);
				model.setSelectedItem(item);
				if (((item instanceof AOSVirtualFile) || (item instanceof AOSVirtualFolder))) {
					if (item instanceof AOSVirtualFile) {
						AppHelper.showMessage(FileBrowserActivity.this,
								getString(R.string.file_saving));
					} else {
						AppHelper.showMessage(FileBrowserActivity.this,
								getString(R.string.file_downloading));
					}
					result = true;
				} else {
					if (controller.isFilePicker()) {
						result = true;
					} else {
						setContextMenuType(ContextMenuType.CONTEXT_MENU);
						Log.i(TAG, "onItemLongClick - false - will show menu");
						result = false;
					}
				}
			}
			return result;
		}
	};
	
	private class FileListOnScrollListener implements AbsListView.OnScrollListener {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Each time scrolling comes to rest a thumbnail pass is posted for the new visible
			// range.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Log.i(TAG, "scrolling stopped...");
				handler.post(thumbImageDownloader);

				break;

			default:
				break;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (controller != null) {
				// The next page is requested once the last visible item reaches the end: first 40,
				// 10 visible, 50 total gives 50 >= 50.
				if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadNextPage(true);
				}
			}
		}
	}

	/**
	 * @return <b>true</b> if next page was started
	 */
	public boolean loadNextPage(boolean withCache) {
		boolean result = false;	
		// Only one page loads at a time, and never during selection, search, in the pinned browser
		// or after the last page; the bar is shown before the controller starts so a second scroll
		// event sees it.
		if(!isActivePageLoading() && !controller.isMultiselectionMode() && !controller.isSearchMode() && 
				!controller.isPinnedBrowser() && !controller.isAllDataLoadedFromServer()) {
			showPageLoadingBar(true);
			result = controller.loadNextPage(withCache);
		}
		return result;
	}
	
	private boolean isActivePageLoading() {
		// A visible page-loading bar means a page request is still running; FolderUpdated hides it
		// when the listing task reports.
		return pageLoadingBar.getVisibility() == View.VISIBLE;
	}

	private boolean hasVideoCaptureBug() {
		return true;
	}

	/**
	 * Opens, navigates or toggles an item depending on its type and on multiselection;
	 * canShowPictureGallery is false from the context menu's Open, which then always goes to
	 * preview.
	 */
	private void processItemClick(AOSFilesystemObject item, int pos,
			boolean canShowPictureGallery) {
		if (controller.isMultiselectionMode() == false) {
			controller.setSelectedItem(item);

			// A search result folder: its name is appended to its path only while the history is
			// saved and the listing starts, then the path is set back, and search mode ends.
			if (item instanceof AOSSearchFolder) {
				controller.setCurrentFolder(item.getName());
				String beforePath = item.getPath();
				item.setPath(beforePath + "/" + item.getName());
				String text = searchEdit.getText().toString();
				String pathWithYearMonth = controller.getCurrentPath();
				controller.saveSearchAsHistory(text, pathWithYearMonth, beforePath + "/");	
			
				controller.NextFolderList(item);
				listRefresh(false, true);
				resetVisibilityForGridItemPosition();
				File file = new File(controller.getCurrentPath());

				item.setPath(beforePath);
				setTitle(controller.getCurrentFolder());
				controller.setSearchMode(false);
			} else if (item instanceof AOSVirtualFolder) {
				AppHelper.showMessage(FileBrowserActivity.this,
						getString(R.string.folder_creation));
			} else if (item instanceof AOSFolder) {
				// Before entering a folder the controller's file cache is cut to
				// DEFAULT_PAGES_IN_HISTORY, then the folder is listed and the scroll reset.
				controller.clearFileCache(FileBrowserController.DEFAULT_PAGES_IN_HISTORY);
				controller.setCurrentFolder(item.getName());
				controller.NextFolderList(item);
				listRefresh(false, true);
				resetVisibilityForGridItemPosition();
				setTitle(controller.getCurrentFolder());
			} else if (item instanceof AOSVirtualFile) {
				// A virtual file below 100 percent progress, or in ERROR status, shows the
				// uploading message; otherwise the saving message.
				if (((AOSVirtualFile) item).getProgress() < 100) {
					AppHelper.showMessage(FileBrowserActivity.this,
							getString(R.string.file_uploading));
				} else if (((AOSVirtualFile) item).getStatus() == AOSVirtualFile.ERROR) {
					AppHelper.showMessage(FileBrowserActivity.this,
							getString(R.string.file_uploading));
				} else {

					AppHelper.showMessage(FileBrowserActivity.this,
							getString(R.string.file_saving));
				}
			} else if (controller.isFilePicker()) {
				// In the picker the selected item is taken to be an AOSPinnedFile; its full local
				// path is returned as EXTRA_FILE_PATH with RESULT_OK and the picker finishes.
				AOSPinnedFile file = (AOSPinnedFile) controller
						.getSelectedItem();
				Intent resultValue = new Intent();
				resultValue.putExtra(EXTRA_FILE_PATH, model.getPinnedPath()
						+ file.getLocalPath() + file.getLocalName());
				setResult(RESULT_OK, resultValue);
				finish();
			} else if (((controller.isPinnedBrowser()) && (!model.isExist(controller, item)))) {
				AppHelper.showMessage(FileBrowserActivity.this,
						getString(R.string.file_downloading));
			} else {
				// Opening a file needs a connection; the current version is reset on model and
				// controller so the viewer starts from the latest.
				if (model.isConnectionEnabled()) {
					model.setCurrentVersion(null);
					controller.setCurrentVersion(null);
					model.setCurrentFileBrowserController(controller);
					model.setVersionsPreview(false);
					if(canShowPictureGallery) {
						if (FileUtilities.isFilePicture((controller
								.getSelectedItem()).getName())) {
							// The gallery opens only when it accepts the controller's file list
							// with the selected picture; if not, the file falls through to the
							// normal preview.
							if (model.getPicturesGalleryController()
									.setUpFileList(controller.getFileList(),
											controller.getSelectedItem())) {
								// doNotRefresh keeps the list from reloading when the user comes
								// back from the viewer.
								doNotRefresh = true;
								startActivity(new Intent(getApplicationContext(), PicturesGalleryActivity.class));
								return;
							} else {
								Log.w(TAG, "No pictures for viewing");
							}
						}
					}

					doNotRefresh = true;
					Intent intent = new Intent(this,FilePreviewActivity.class);
					startActivity(intent);
				} else {
					AppHelper.showMessage(FileBrowserActivity.this,
							R.string.connect_to_wifi);
				}
			}
		} else {
			if (item instanceof AOSVirtualFile) {
				AppHelper.showMessage(FileBrowserActivity.this,
						getString(R.string.file_uploading));
			} else if (item instanceof AOSVirtualFolder) {
				AppHelper.showMessage(FileBrowserActivity.this,
						getString(R.string.folder_creation));
			} else if (item instanceof AOSFolder) {
				AppHelper.showMessage(FileBrowserActivity.this,
						getString(R.string.you_cannot_pin_folder));
			} else {
				// In multiselection a file's selected state flips, then the buttons bar is
				// recomputed from the new selection.
				boolean state = !getListAdapter().isSelected(pos);
				getListAdapter().setSelected(pos, state);
				getListAdapter().notifyDataSetChanged();
				if(item instanceof AOSFolder) {
					if(controller.drawAsPhotoSyncFolder((AOSFolder)item)) {
						changePhotoSyncFolderSelection();
						Log.d(TAG, "item ["+item.getName()+"] "+Boolean.toString(isPhotoSyncFolderSelected));
					}
				}
				refreshButtonsBar();

			}
		}
	}

	/**
	 * The pattern uses dots rather than colons in the time, so the result passes isValidName.
	 */
	private String nameFromDate() {
		Date today = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		return formatter.format(today);
	}

	private void pinSelectedItem() {
		// Virtual files are skipped; otherwise the pinned state toggles, and unpinning in the
		// pinned browser reloads so the list reflects the change.
		if (!(controller.getSelectedItem() instanceof AOSVirtualFile)) {
			if (controller.isPinned()) {
				controller.UnPin();
				if (controller.isPinnedBrowser()) {
					listRefresh(false, true);
				}
			} else {
				controller.Pin();
			}
		}
		getListAdapter().notifyDataSetChanged();
	}

	private void showItemProperties() {
		// The properties screen reads the path from the model, so it is set first.
		model.setCurrentPath(controller.getCurrentPath());
		Intent i = new Intent(this, PropertiesActivity.class);
		startActivity(i);
	}

	private void showVersions() {
		// doNotRefresh is set before the connection check, so it applies to the next return even
		// when no screen was opened.
		doNotRefresh = true;
		if (model.isConnection() == true) {
			model.getVersionsController().setCurrentFileBrowserController(
					controller);
			Intent intent = new Intent(this, VersionsActivity.class);
			startActivity(intent);
		} else {
			AppHelper.showMessage(FileBrowserActivity.this,
					getString(R.string.connection_problem));
		}
	}

	/**
	 * Overridden with an empty body, so titles passed from navigation and setUIfolder do not reach
	 * the window title; getTabTitle supplies the label instead.
	 */
	public void setTitle(String title) {
	}
	
	private void changePhotoSyncFolderSelection () {
		isPhotoSyncFolderSelected = !isPhotoSyncFolderSelected;
	}

	/**
	 * Entry point for controller state changes: picks the layout for the new state, then asks the
	 * tab activity to refresh its action panel.
	 */
	public void OnStateChanged() {
		FileBrowserStates state = controller.getState();
		Log.i(TAG, "OnStateChanged() state = " + state.toString());
		// Reopening an open options menu makes onPrepareOptionsMenu run again with the new state.
		if (isOptionsMenuVisible) {
			closeOptionsMenu();
			openOptionsMenu();
		}
		
		// A locked box shows the corrupted-data layout whatever the state.
		if(controller.isMagicBoxLocked()) {
			setUIBoxDataCorrupted();
		} else {
			switch (state) {
			// A freshly created controller shows loading and starts the first listing.
			case CREATED:
				setUILoading();
				listRefresh(false, true);
				break;
			case FOLDERLIST_STARTED:
				setUILoading();
				break;
			case FOLDERLIST_FINISHED:
				setUIfolder();
				break;
			case FOLDERLIST_REFRESHING:
				setUIfolderRefreshing();
				break;
			case FOLDERLIST_FAILED:
				FailedType failedType = controller.getFailedType();
				// A failed listing shows the corrupted panel only for BOX_DATA_CORRUPTED; other
				// failures keep the loading layout.
				if(failedType == FailedType.BOX_DATA_CORRUPTED) {
					setUIBoxDataCorrupted();
				} else {
					setUILoading();
				}
				break;
			case LOGIN_STARTED:
				setUILoading();
				break;
			case LOGIN_FINISHED:
				setUILoading();
				break;
			case LOGIN_FAILED:
				// The pinned browser keeps its list after a failed login: its state is moved to
				// FOLDERLIST_FINISHED instead of showing the no-connection panel.
				if(controller.isPinnedBrowser()) {
					controller.setState(FileBrowserStates.FOLDERLIST_FINISHED);
				} else {
					setUInoConnection();
				}
				break;
			case STORAGECONFIG_STARTED:
				setUIConfiguration();
				break;
			case STORAGECONFIG_FINISHED:
				setUILoading();
				break;
			case STORAGECONFIG_FAILED:
				setUInoConnection();
				break;
			case SEARCH_WAIT:
				setUIsearchWait();
				break;
			case SEARCH_STARTED:
				setUIsearchStarted();
				break;
			case SEARCH_FINISHED:
				setUIsearchFinished();
				break;
			case SEARCH_FAILED:
				setUInoConnection();
				break;
			case NO_CONNECTION:
				setUInoConnection();
				break;
			default:
				break;
			}
		}
		
		model.getTabActivity().refreshActionMenuPanel();
	}

	public void listRefresh(boolean force, boolean withCache) {
		// Ignored during multiselection so selections are not lost; otherwise the scroll position
		// is saved, the list cleared and the controller asked to reload.
		Log.i(TAG, "listRefresh " + force);
		if (controller.isMultiselectionMode() == false) {
			lastVisiblePosition = grid.getFirstVisiblePosition();
			getListAdapter().clear();
			getListAdapter().notifyDataSetChanged();
			controller.listRefresh(force, withCache);
		}
	}

	/**
	 * Loading layout: clears the list, shows the spinner with the loading text and hides every
	 * other panel and the search bar.
	 */
	private void setUILoading() {
		Log.i(TAG, "setUILoading()");
		hideMessage();
		hideSmallProgress();
		try {
			changeProgressLayoutMargin(false);
			progress.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.VISIBLE);
			getListAdapter().clear();
			getListAdapter().notifyDataSetChanged();
			messageText.setText(R.string.loading);
			hideSearch();
			hideNoConnection();
			hideBoxDataCorrupted();
			hideEmptyFavorite();
			hideTitle();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * The corrupted panel itself appears only in the online browser; other browsers just see an
	 * empty list.
	 */
	private void setUIBoxDataCorrupted() {
		Log.i(TAG, "setUIBoxDataCorrupted()");
		hideEmptyFavorite();
		hideSearch();
		hideSmallProgress();
		hideTitle();
		getListAdapter().clear();
		getListAdapter().notifyDataSetChanged();
		progress.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		
		try {
			changeProgressLayoutMargin(false);
			if(controller.isOnlineBrowser()) {
				showBoxDataCorrupted();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setUInoConnection() {
		Log.i(TAG, "setUInoConnection()");
		hideEmptyFavorite();
		hideSearch();
		hideSmallProgress();
		hideBoxDataCorrupted();
		hideTitle();
		getListAdapter().clear();
		getListAdapter().notifyDataSetChanged();
		progress.setVisibility(View.GONE);
		messageText.setVisibility(View.GONE);
		// Search state is dropped too, so no query remains from before the connection failed.
		controller.setSearchQuery(null);
		getListAdapter().setSearchText(null);
		controller.setSearchMode(false);
		
		try {
			changeProgressLayoutMargin(false);
			if(controller.isOnlineBrowser()) {
				Log.w(TAG, "state = NO_CONN not pinned browser");
				showNoConnection();
			} else {
				Log.w(TAG, "state = NO_CONN pinned browser");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like setUILoading but with the sync-box creation text.
	 */
	private void setUIConfiguration() {
		Log.i(TAG, "setUIConfiguration()");
		hideTitle();
		hideMessage();
		hideSmallProgress();
		getListAdapter().clear();
		getListAdapter().notifyDataSetChanged();
		try {
			changeProgressLayoutMargin(false);
			progress.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.sync_box_creating);
			hideSearch();
			hideNoConnection();
			hideBoxDataCorrupted();
			hideEmptyFavorite();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Finished listing: hides every message panel, shows the folder title and falls back to the
	 * empty-list message when there are no items.
	 */
	private void setUIfolder() {
		Log.i(TAG, "setUIfolder(");
		hideMessage();
		hideSearch();
		hideNoConnection();
		hideBoxDataCorrupted();
		hideSmallProgress();
		hideEmptyFavorite();

		listAdapter.notifyDataSetChanged();
		changeProgressLayoutMargin(false);
		
		// A null or empty folder name means the box root, so the box display name is used instead.
		String title = controller.getCurrentFolder();
		if(title == null) {
			title = controller.getCurrentBoxDisplayName();
		} else if(title.length() == 0) {
			title = controller.getCurrentBoxDisplayName();
		}
		this.setTitle(title);
		if (controller.isPinnedBrowser()) {
			hideTitle();
		} else if (controller.isOnlineBrowser()) {
			showTitle();
		}

		if (listAdapter.getCount() == 0) {
			Log.w(TAG, "state = FOLDER listAdapter.getCount() == 0");
			showMessage(R.string.empty_list);
		}
	}

	/**
	 * A background refresh keeps the folder layout and adds the small progress flag.
	 */
	private void setUIfolderRefreshing() {
		setUIfolder();
		showSmallProgress();
		model.getTabActivity().refreshTabTitlePanel();
		model.getTabActivity().refreshActionMenuPanel();
	}

	/**
	 * Set when setUIsearchWait switched a thumbnail view to list mode; onBackPressed restores
	 * thumbnails and clears it.
	 */
	private boolean wasThumbsState;
	private void setUIsearchWait() {
		Log.i(TAG, "setUIsearchWait()");
		try {
			changeProgressLayoutMargin(false);
			// Search results are shown in list mode, so a thumbnail view is switched and the
			// switch recorded.
			if(!getController().isListMode()) {
				getController().setListMode(true);
				refreshFileListMode();
				getListAdapter().notifyDataSetChanged();
				Log.e(TAG, "change to listmode");
				wasThumbsState = true;
			}
			searchBar.setVisibility(View.VISIBLE);
			searchEdit.setVisibility(View.VISIBLE);
			searchEdit.setEnabled(true);
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			searchButton.setVisibility(View.VISIBLE);
			cancelSearchButton.setVisibility(View.VISIBLE);
			resultSearchMessage.setVisibility(View.GONE);
			hideSmallProgress();
			hideTitle();
			if(messageText.getVisibility() == View.VISIBLE) {
				hideMessage();
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The query is restored after the try block so it is set even when a view step above
		// throws.
		searchEdit.setText(controller.getSearchQuery());
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
	}

	private void setUIsearchStarted() {
		Log.i(TAG, "setUIsearchStarted()");
		hideMessage();
		try {
			changeProgressLayoutMargin(false);
			hideNoConnection();
			hideBoxDataCorrupted();
			hideSmallProgress();
			hideEmptyFavorite();
			hideTitle();
			progress.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.loading);
			searchBar.setVisibility(View.VISIBLE);
			searchEdit.setVisibility(View.VISIBLE);
			searchEdit.setText(controller.getSearchQuery());
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			// The search box is read-only while a search runs and is enabled again in
			// setUIsearchFinished.
			searchEdit.setEnabled(false);
			searchButton.setVisibility(View.VISIBLE);
			cancelSearchButton.setVisibility(View.VISIBLE);
			resultSearchMessage.setVisibility(View.GONE);
			listAdapter.clear();
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setUIsearchFinished() {
		Log.i(TAG, "setUIsearchFinished()");
		try {
			// Results leave 40 pixels at the top for the progress and message area, and the
			// adapter gets the query as its search text.
			changeProgressLayoutMargin(true);
			getListAdapter().setSearchText(controller.getSearchQuery());
			progress.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
			searchEdit.setVisibility(View.VISIBLE);
			searchEdit.setText(controller.getSearchQuery());
			searchEdit.setEnabled(true);
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			searchButton.setVisibility(View.VISIBLE);
			cancelSearchButton.setVisibility(View.VISIBLE);
			hideSmallProgress();
			hideTitle();
			// The controller reports when the search returned too many items, and the result
			// message is shown only then.
			if (controller.isTooManyItemsFound()) {
				resultSearchMessage.setVisibility(View.VISIBLE);
			} else {
				resultSearchMessage.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		listAdapter.notifyDataSetChanged();
		// An empty result shows the no-items message through showMessage.
		if (listAdapter.getCount() == 0) {
			showMessage(R.string.no_items_found);
		}
	}

	public void showEncryptionDialog() {
		// Outside onResume to onPause nothing is shown; onResume reopens the dialog when the
		// controller says it should be visible.
		if (isActive) {
			encryptionDialog.show();
			model.disableRotation(this);
			controller.setEncryptionDialogVisible(true);
		}
	}

	public void setController(FileBrowserController controller) {
		this.controller = controller;
	}

	public FileBrowserController getController() {
		return controller;
	}

	public void setListAdapter(FileListAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}

	public FileListAdapter getListAdapter() {
		return this.listAdapter;
	}

	public int getListFirstVisiblePosition() {
		return grid.getFirstVisiblePosition();
	}

	/**
	 * These callbacks from the listener interfaces take no action here; folder and image results
	 * come through FolderUpdated and ImageDownloaded.
	 */
	public void Created(AOSTask task) {
	}

	public void Deleted(AOSTask task) {
	}

	public void SearchUpdated(AOSTask task) {
	}

	public void authUpdate(AOSTask _task) {
	}

	public void authFailed(AOSTask _task) {
	}

	public void PropertiesUpdated(AOSTask task) {
	}

	public void setOptionsMenuVisible(boolean isOptionsMenuVisible) {
		this.isOptionsMenuVisible = isOptionsMenuVisible;
	}

	public boolean isOptionsMenuVisible() {
		return isOptionsMenuVisible;
	}

	/**
	 * Shows the pin button only for a non-empty selection with no folders and all pinned or all
	 * unpinned files, and shows the bar only when the button is visible; returns that visibility,
	 * and false outside multiselection.
	 */
	private boolean refreshButtonsBar() {
		boolean result = false;
		if (getListAdapter().isMultiselectionMode() == true) {
			int selectedCount = 0;
				int folderCount = 0;
				int pinnedCount = 0;
				int unpinnedCount = 0;
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					if (getListAdapter().isSelected(i)) {
						++selectedCount;
						AOSFilesystemObject item = (AOSFilesystemObject) getListAdapter().getItem(i);
						if (item instanceof AOSFolder) {
							++folderCount;
						} else if (controller.isPinned(item)) {
							++pinnedCount;
						} else {
							++unpinnedCount;
						}
					}
				}

				pinButton.setVisibility(View.GONE);
				if (selectedCount > 0) {
					// Example: 2 pinned and 0 unpinned gives "unpin"; 1 pinned and 1 unpinned, or
					// any folder, hides the button.
					if ((folderCount > 0) || ((pinnedCount > 0) && (unpinnedCount > 0))) {
						pinButton.setVisibility(View.GONE);
					} else {
						pinButton.setVisibility(View.VISIBLE);
						if (pinnedCount > 0) {
							pinButton.setText(R.string.unpin);
						} else if (unpinnedCount > 0) {
							pinButton.setText(R.string.pin);
						}
					}
				}
				result = pinButton.getVisibility() == View.VISIBLE;
				buttonsBar.setVisibility(result ? View.VISIBLE : View.GONE);
		} else {
			buttonsBar.setVisibility(View.GONE);
			result = !(buttonsBar.getVisibility() == View.GONE);
		}
		
		return result;
	}

	/**
	 * When no menu exists yet, openOptionsMenu builds it while deprecateMenuShowing keeps it from
	 * appearing; finally resets the flag even if opening throws.
	 */
	public Menu getMenu() {
		if (mMenu == null) {
			deprecateMenuShowing = true;
			try {
				openOptionsMenu();
			} finally {
				deprecateMenuShowing = false;
			}
		}
		
		return mMenu;
	}
	
	/**
	 * Runs the same handling as a user tap on the item with menuId; logs and returns false if the
	 * menu has no such item.
	 */
	public boolean clickMenuItem(int menuId) {
		boolean result = false;
		MenuItem mi = getMenu().findItem(menuId);
		if (mi != null) {
			result = onOptionsItemSelected(mi);
		} else {
			Log.w(TAG, "clickMenuItem - Menu item not found!!");
		}
		return result;
	}
	
	/**
	 * onPrepareOptionsMenu marks the menu visible outside search, so the flag is cleared again
	 * because no menu is actually open.
	 */
	public boolean onPrepareMenu() {
		boolean res = onPrepareOptionsMenu(getMenu());
		setOptionsMenuVisible(false);
		
		return res;  
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Log.v("dialog", "On prepare dialog");
	}

	public boolean IsRefreshing() {
		return isBackgroundRefreshing;
	}
	
	/**
	 * Folder name, or the box display name at the root; the pinned browser's label is always the
	 * pinned string.
	 */
	public String getTabTitle() {
		String title = controller.getCurrentFolder();
		if(title == null) {
			title = controller.getCurrentBoxDisplayName();
		} else if(title.length() == 0) {
			title = controller.getCurrentBoxDisplayName();
		}
		this.setTitle(title);
		if (controller.isPinnedBrowser()) {
			title = getString(R.string.pinned);
		} else {
			controller.isOnlineBrowser();
		}
		
		return title;
	}

	@Override
	public void LinksObtained(AOSTask task) {
	}

}
