/*
 * Shows one selected remote file by finding a usable local copy or downloading it, then handing it
 * to an outside viewer app through an ACTION_VIEW intent. onResume either reattaches to work
 * already in progress or calls openFile. openFile may wait for a folder listing, which the static
 * FilePreviewSender receives and passes on to openFileVersion. openFileVersion picks a pinned
 * local copy, starts a download or closes the screen. Every path ends in FileDownloaded, which
 * launches the viewer. Task, file and version state is static, so it outlives a recreated
 * activity, and it is cleared on back or after launch.
 */
package com.ralrorel.ralrorel.enterprise.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel;
import com.ralrorel.ralrorel.enterprise.controller.AOSPinnedFile;
import com.ralrorel.ralrorel.enterprise.controller.FileBrowserController;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.widgets.DialogCreater;
import com.ralrorel.ralrorel.enterprise.widgets.ErrorDialog;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.DownloadTaskStatus;
import com.lanlenex.enterprise.FileFeederTaskHolder;
import com.lanlenex.enterprise.FileUtilities;
import com.lanlenex.enterprise.StorageFileFeederTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class FilePreviewActivity extends AppActivity implements AOSFolderListener {

	private final String TAG = "FilePreviewActivity";

	/**
	 * Filled in onResume. onPause and onBackPressed use it, so neither may run before the first
	 * onResume.
	 */
	private AOSModel model = null;

	/**
	 * The download task, or the wrapper task for a local copy. Static so that a recreated activity
	 * can find it and reconnect its progress display instead of starting again.
	 */
	private static AOSTask downTask = null;
	/**
	 * Folder listing task used to read the server version. While it is non-null, openFile waits
	 * instead of opening, and onResume treats opening as already started.
	 */
	private static AOSTask listTask = null;

	/**
	 * Last status text. It is restored into the new view in onCreate, so progress text survives
	 * recreation.
	 */
	private static String messageText = null;
	private static AOSRegularFile file = null;
	private static String fileVersionOnServer = null;
	private static long fileSizeOnServer = -1L;
	/**
	 * Counts consecutive failed progress ticks. Any successful tick resets it to zero.
	 */
	private static int errorCounter = 0;
	/**
	 * Created once per process. Its constructor registers it with the model, and onCreate points
	 * its activity field at the current instance.
	 */
	private static FilePreviewSender sender = new FilePreviewSender();

	/**
	 * While true, FileDownloaded neither starts the viewer nor clears state, and onResume shows
	 * the track-changes dialog again.
	 */
	private static boolean isTrackChangesDialogVisible = false;
	/**
	 * Holder (sub-account, box, full path, version) of the last finished or failed task.
	 * onFileOpen reads it.
	 */
	private static FileFeederTaskHolder tag = null;
	private static File destFile = null;
	private static Intent viewDoc = null;

	private TextView messageTextView;
	private ProgressBar progress;

	/**
	 * Starts true, so the poller does nothing until a download sets it false. FileDownloaded,
	 * onPause and onBackPressed set it true, which stops further rescheduling.
	 */
	private boolean isInterrupted = true;
	private final Handler handler = new Handler();
	/**
	 * Progress poller that runs every second. Example: progress() of 512000 for a file size of
	 * 1024000 gives 512000*100/1024000 = 50, shown as the short loading text followed by "50%". A
	 * size of 0 throws, the exception is caught, and the error counter rises.
	 */
	private final Runnable runnable = new Runnable() {
		public void run() {

			if (isInterrupted == false) {
				try {
					int progressValue = 0;
					if ((downTask != null) && (file != null)) {
						progressValue = (int) ((((StorageFileFeederTask) downTask).progress()) * 100 / file.getSize());

					} else {
						isInterrupted = true;
					}

					// A result of 0 (no bytes yet, or no task) shows the plain loading text
					// instead of a percentage.
					if (progressValue > 0) {
						messageText = String.format("%s %s", getString(R.string.loading_short), progressValue + "%");
					} else {
						messageText = getString(R.string.loading);
					}

					messageTextView.setText(messageText);
					errorCounter = 0;

				} catch (Exception ex) {
					ex.printStackTrace();
					++errorCounter;
				}
				if (downTask != null) {
					DownloadTaskStatus status = ((StorageFileFeederTask) downTask).getStatus();

					// An INVALID status is treated as finished: FileDownloaded receives the task
					// and polling stops.
					if (status == DownloadTaskStatus.INVALID) {
						FileDownloaded(downTask);
						isInterrupted = true;
					}
				}
				// Reschedules itself after exceptions too, until 10 consecutive failures. Then it
				// stops polling and resets the counter.
				if (errorCounter < 10) {
					handler.postDelayed(this, 1000);
				} else {
					errorCounter = 0;
				}
			} else {
				// Reached on the first tick after the flag is set, so the last text shown is the
				// done message.
				messageTextView.setText(R.string.done);
			}
		}
	};

	/**
	 * Listener that receives folder listing results and forwards them to whichever activity
	 * instance is current. It is static, so a result that arrives after recreation still reaches
	 * the new activity.
	 */
	private static class FilePreviewSender implements AOSFolderListener {

		private static final String TAG = "FilePreviewSender";
		public FilePreviewActivity activity = null;

		public FilePreviewSender() {
			AOSModel.getInstance().addFolderListener(this);
		}

		@Override
		public void FolderUpdated(AOSTask task) {
			Log.i(TAG, "FolderUpdated");
			if (task == null || task.getSender() == null) {
				return;
			}

			// A failed listing shows the error and closes the preview. The back handling cancels
			// any tasks and clears them.
			if (task.error() != null) {
				Log.e(TAG, String.format("Downloading Error y = %s",
						AppHelper.generateMessageFromError(activity, task.error())));
				ErrorDialog.ShowError(activity, task.error());
				activity.onBackPressed();
				activity.finish();
				return;
			}

			AOSFolder folder = (AOSFolder) task.dataObject();

			Log.i(TAG, "folder.subitems.size() = " + folder.subitems.size());
			// Finds the shown file in the listing by equals(). On a match it replaces the version
			// and size taken from the list view with the server's values. With no match the
			// earlier values stay.
			for (int i = 0; i < folder.subitems.size(); i++) {
				if (file.equals(folder.subitems.get(i))) {
					fileVersionOnServer = folder.subitems.get(i).getVersion();
					fileSizeOnServer = ((AOSRegularFile) folder.subitems.get(i)).getSize();
					Log.w(TAG, "FILE PREVIEW ----- file version from server " + fileVersionOnServer + " " + fileSizeOnServer);
					break;
				}
			}
			// Resumes the opening that openFile put on hold while it waited for the listing.
			activity.openFileVersion(activity.model.getCurrentFileBrowserController());
			Log.w(TAG, "FILE PREVIEW - OPEN FINISHED in FolderUpdated()");
		}

		@Override
		public void FileDownloaded(AOSTask task) {

		}

		@Override
		public void LinksObtained(AOSTask task) {

		}

		@Override
		public void ImageDownloaded(AOSTask task) {

		}

		@Override
		public void SearchUpdated(AOSTask task) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else, so a listing result arriving during creation goes to this
		// instance.
		sender.activity = this;

		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filepreview);

		findViews();

		if (messageText != null) {
			messageTextView.setText(messageText);
		}
		Log.w(TAG, "FILE PREVIEW - created");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.w(TAG, String.format("onResume %s", this.toString()));
		// Registers listeners and the activity with the model on every resume. onPause removes
		// this activity as a listener again.
		model = AOSModel.getInstance();
		model.addFolderListener(this);
		model.addFolderListener(sender);
		model.setFilePreviewActivity(this);
		FileBrowserController fbController = model.getCurrentFileBrowserController();

		if (fbController != null) {
			// The selected item must be a regular file, because the cast fails otherwise. The
			// static file is replaced on every resume.
			file = (AOSRegularFile) fbController.getSelectedItem();
			this.setTitle(fbController.getSelectedItem().getName());
		}
		Log.w(TAG, "FILE PREVIEW - refreshed");

		// After recreation, a task that is still held means opening is underway. A running
		// download only gets this instance as its sender and a restarted poller. A pending listing
		// needs nothing, because the static sender already reaches the new instance.
		if (isOpeningStarted()) {
			Log.w(TAG, "FILE PREVIEW -- opening already STARTED !!!!!!!");
			if (isFileDownloadingStarted()) {
				Log.w(TAG, "FILE PREVIEW -- downloading already started - connect progress");
				downTask.setSender(this);
				isInterrupted = false;
				handler.postDelayed(runnable, 1000);
			}
		} else {
			Log.w(TAG, "FILE PREVIEW ------------------------------------- ");
			// Needs file to be non-null here, and it is only set when a file browser controller
			// exists.
			Log.w(TAG, "FILE PREVIEW - START FILE OPENING " + file.getName());
			openFile(fbController);
		}

		// Blocks model clearing while the preview is in front. onPause enables it again.
		model.setClearEnabled(false);

		if (isTrackChangesDialogVisible) {
			showDialog(FILE_TRACK_CHANGES_DIALOG);
		}
	}

	/**
	 * True when a listing or a download task is held in static state.
	 */
	private boolean isOpeningStarted() {
		return (isVersionGettingStarted() || isFileDownloadingStarted()) ? true : false;
	}

	private boolean isVersionGettingStarted() {
		return (listTask != null) ? true : false;
	}

	private boolean isFileDownloadingStarted() {
		return (downTask != null) ? true : false;
	}

	/**
	 * Works out which version should be shown. In version preview the chosen version is used
	 * directly. Otherwise the list values are used, and a server listing is requested when the app
	 * is online, logged in and not on the pinned tab. If a listing task is pending, opening
	 * continues later in the sender's FolderUpdated. Otherwise it continues right away.
	 */
	private void openFile(FileBrowserController fbController) {
		Log.i(TAG, "openFile()");

		Log.w(TAG, "FILE PREVIEW -- CHECK VERSION");
		fileVersionOnServer = null;
		if (model.isVersionsPreview()) {
			fileVersionOnServer = model.getCurrentVersion();
			Log.w(TAG, "FILE PREVIEW --- version preview " + fileVersionOnServer);
		} else {
			fileVersionOnServer = file.getVersion();
			fileSizeOnServer = file.getSize();
			Log.w(TAG, "FILE PREVIEW --- params from list " + fileVersionOnServer + " " + fileSizeOnServer);

			if (model.isConnection() == true && (model.isLoggined() == true) && (fbController.isPinnedBrowser() == false)) {
				Log.w(TAG, "FILE PREVIEW ---- get version from server ");
				getFileVersion(fbController);
			}
		}

		Log.w(TAG, "FILE PREVIEW -- OPEN FILE from the nearest place");
		if (isVersionGettingStarted()) {
			Log.w(TAG, "FILE PREVIEW --- wait file version from server");
		} else {
			openFileVersion(fbController);
			Log.w(TAG, "FILE PREVIEW - OPEN FINISHED in openFile()");
		}
	}

	/**
	 * Tries sources in order. First a pinned copy whose stored version equals the wanted version
	 * and which exists on disk. Then, on the pinned tab outside version preview, any existing
	 * pinned copy with a version string longer than one character. Then a server download when
	 * online. If none works, the file is reported on the pinned tab only, the state is cleared and
	 * the screen closes.
	 */
	private void openFileVersion(FileBrowserController fbController) {
		Log.i(TAG, "openFileVersion()");
		Log.w(TAG, "FILE PREVIEW ---- OPEN FILE version " + fileVersionOnServer + " " + fileSizeOnServer);

		String subAccount = model.getCurrentSubAccountName();
		String box;
		String path;

		if (fbController.isPinnedBrowser()) {
			subAccount = fbController.getSelectedItem().getSubAccount();
			box = fbController.getSelectedItem().getBox();
			path = fbController.getSelectedItem().getPath();
		} else {
			box = fbController.getCurrentBox();
			if (fbController.isSearchMode()) {
				// In search mode the item's own path is used, with a slash added so that the file
				// name can be appended.
				path = fbController.getSelectedItem().getPath() + "/";
			} else {
				path = fbController.getCurrentPath();
			}
		}
		String filePath = path + file.getName();
		Log.w(TAG, "FILE PREVIEW ----- open file " + filePath);

		Log.w(TAG, "FILE PREVIEW ----- check 2waySyncDB");
		String localPath = model.getLocalPath(subAccount, box, filePath);
		if (localPath == null) {
			Log.w(TAG, "FILE PREVIEW ------ file not in 2waySyncDB");
		}

		Log.w(TAG, "FILE PREVIEW ----- check favoritesDB");
		localPath = model.getPinnedFileLocalPath(subAccount, box, path, file.getName());
		if (localPath != null) {
			String pinnedFileCurrentVersion = model.getPinnedFileCurrentVersion(subAccount, box, path, file.getName());
			Log.w(TAG, "FILE PREVIEW ------ file in favoritesDB currVer = " + pinnedFileCurrentVersion + " " + localPath);
			File localFile = new File(localPath);

			// Requires fileVersionOnServer to be non-null at this point.
			if (fileVersionOnServer.equals(pinnedFileCurrentVersion) && localFile.exists()) {
				Log.w(TAG, "FILE PREVIEW ------- pinned file exists and has normal version - open local pinned file");
				openLocalFile(subAccount, box, path, localPath, fileVersionOnServer);
				return;
			} else {
				Log.w(TAG, "FILE PREVIEW ------- pinned file cannot be used for opening");
			}
		} else {
			Log.w(TAG, "FILE PREVIEW ------ file not in favoritesDB");
		}

		Log.w(TAG, "FILE PREVIEW ----- check Favorites tab for open local file");
		if (fbController.isPinnedBrowser()) {
			Log.w(TAG, "FILE PREVIEW ------ we on Favorites tab");
			if (model.isVersionsPreview() == false) {
				Log.w(TAG, "FILE PREVIEW ------ this is not preview from version list - open any local version");

				if (localPath != null) {
					String pinnedFileCurrentVersion = model.getPinnedFileCurrentVersion(subAccount, box, path, file.getName());
					Log.w(TAG, "FILE PREVIEW ------- file in favoritesDB currVer = " + pinnedFileCurrentVersion + " " + localPath);

					if (pinnedFileCurrentVersion.length() > 1) {
						Log.w(TAG, "FILE PREVIEW -------- current version is valid");
						File localFile = new File(localPath);

						if (localFile.exists()) {
							Log.w(TAG, "FILE PREVIEW --------- local file exists - open");
							openLocalFile(subAccount, box, path, localPath, pinnedFileCurrentVersion);
							// The local copy is opened first. The pinned copies are then refreshed
							// in the background when online.
							if (model.isConnection() == true && (model.isLoggined() == true)) {
								Log.w(TAG, "FILE PREVIEW ---------- update pinned files");
								model.updatePinnedFiles();
							}
							return;
						} else {
							Log.w(TAG, "FILE PREVIEW --------- local file not exists");
						}
					} else {
						Log.w(TAG, "FILE PREVIEW -------- current version is not valid");
					}
				} else {
					Log.e(TAG, "FILE PREVIEW ------- localPath not found");
				}

			} else {
				Log.w(TAG, "FILE PREVIEW ------ this is not preview from version list - download correct version from server");
			}
		}

		Log.w(TAG, "FILE PREVIEW ----- check not Favorites tab for download file last version");
		// Reached when the server must be used: any non-pinned tab, or the pinned tab in version
		// preview.
		if ((fbController.isPinnedBrowser() == false) || ((fbController.isPinnedBrowser() == true) && (model.isVersionsPreview() == true))) {
			Log.w(TAG, "FILE PREVIEW ------- we not on Favorites tab");
			if (model.isConnection() == true && (model.isLoggined() == true)) {
				Log.w(TAG, "FILE PREVIEW ------- connection avaiable - download file " + fileVersionOnServer);
				downloadServerFile(fbController, subAccount, box, path, file.getName());

				// localPath is non-null only when a pinned record was found. The pinned copies are
				// then refreshed as well.
				if (localPath != null) {
					Log.w(TAG, "FILE PREVIEW -------- file pinned - update pinned files");
					model.updatePinnedFiles();
				}
				return;
			} else {
				Log.w(TAG, "FILE PREVIEW ------- connection not avaiable - show message later");
			}
		}

		Log.w(TAG, "FILE PREVIEW ----- check Favorites tab for message about file not exists");
		if (fbController.isPinnedBrowser()) {
			AppHelper.showMessage(this, getString(R.string.file_downloading));
		}

		// Clears static state so that the next onResume starts a fresh opening rather than
		// reattaching.
		messageText = null;
		file = null;
		fileVersionOnServer = null;
		this.onBackPressed();
		finish();
	}

	/**
	 * Starts a download for the resolved version and size. It is tagged with the location and
	 * version so that FileDownloaded and onFileOpen can record it. The file name is the key when
	 * the controller sets none, and the first progress tick comes one second later.
	 */
	private void downloadServerFile(FileBrowserController fbController, String subAccount, String box, String path, String name) {
		downTask = fbController.DownloadFile(fileVersionOnServer, fileSizeOnServer);
		FileFeederTaskHolder tag = new FileFeederTaskHolder(subAccount, box, path + name, fileVersionOnServer);
		downTask.setTag(tag);
		downTask.setSender(this);
		isInterrupted = false;

		if (downTask.getKey() == null) {
			downTask.setKey(file.getName());
		}

		handler.postDelayed(runnable, 1000);
	}

	/**
	 * Opens a tracked local copy when its recorded server version equals the wanted version and
	 * the file exists. Otherwise it deletes the stale record and downloads again.
	 */
	private void startFileDownload(FileBrowserController fbController) {
		Log.i(TAG, "open file " + file.getName());
		Log.i(TAG, "no version conflict check");

		String subAccount = model.getCurrentSubAccountName();
		String box;
		String path;
		String version = fileVersionOnServer;

		if (fbController.isPinnedBrowser()) {
			subAccount = fbController.getSelectedItem().getSubAccount();
			box = fbController.getSelectedItem().getBox();
			path = fbController.getSelectedItem().getPath();
		} else {
			box = fbController.getCurrentBox();

			if (fbController.isSearchMode()) {
				path = fbController.getSelectedItem().getPath() + "/";
			} else {
				path = fbController.getCurrentPath();
			}
		}

		if (model.isVersionsPreview()) {
			version = model.getCurrentVersion();
		}

		String filePath = path + file.getName();
		String localPath = model.getLocalPath(subAccount, box, filePath);

		if (localPath != null) {

			File localFile = new File(localPath);

			String serverVersion = model.getServerVersion(subAccount, box, filePath);
			if (version.equals(serverVersion) && (localFile.exists() == true)) {
				Log.i(TAG, "versions OK " + file.getName() + " " + serverVersion);
				openLocalFile(subAccount, box, path, localPath);
				return;
			}

			Log.w(TAG, "version conflict " + file.getName() + " localVersion = " + serverVersion + " serverVersion = " + version);
			model.deleteFileRecord(subAccount, box, filePath);
		}

		downloadFileFromServer(fbController);
	}

	private void openLocalFile(String subAccount, String box, String path, String localPath) {
		openLocalFile(subAccount, box, path, localPath, null);
	}

	/**
	 * Wraps an existing local file in a task marked as fully downloaded. The same FileDownloaded
	 * path that handles downloads then launches the viewer. Tag version choice: the given version,
	 * else the version being previewed, else fileVersionOnServer.
	 */
	private void openLocalFile(String subAccount, String box, String path, String localPath, String version) {
		StorageFileFeederTask sfft = new StorageFileFeederTask();
		sfft.setBytesDownloaded(file.getSize());
		sfft.setDestination(localPath);

		String tagversion = version;

		if (tagversion == null) {
			if (model.isVersionsPreview()) {
				tagversion = model.getCurrentVersion();
			} else {
				tagversion = fileVersionOnServer;
			}
		}

		FileFeederTaskHolder tag = new FileFeederTaskHolder(subAccount, box, path + file.getName(), tagversion);
		sfft.setTag(tag);
		downTask = sfft;

		// Called directly rather than through the model, so the viewer starts before this method
		// returns.
		FileDownloaded(downTask);
	}

	/**
	 * Only starts something when no download task is held. On the pinned tab with no version
	 * chosen, a matching pinned version is downloaded straight from the pinned item. A different
	 * version is recorded for a later update instead. With no task yet, a generic download starts
	 * when connected. Without a connection the user gets a message and the screen closes.
	 */
	private void downloadFileFromServer(FileBrowserController fbController) {
		Log.i(TAG, "download file from server " + file.getName());
		String version;

		if (model.isVersionsPreview()) {
			version = model.getCurrentVersion();
		} else {
			version = fileVersionOnServer;
		}

		if (downTask == null) {
			String pinnedVersion = null;

			if ((fbController != null) && (fbController.isPinnedBrowser()) && fbController.getCurrentVersion() == null) {
				pinnedVersion = model.getVersion(file.getSubAccount(), file.getBox(), file.getPath(), file.getName());

				if (version.equals(pinnedVersion)) {
					downTask = fbController.downloadPinnedFileDirectly(fbController.getSelectedItem());
					if (downTask != null) {
						if (downTask.getKey() == null) {
							downTask.setKey(model.getSelectedItem().getName());
						}
						FileFeederTaskHolder tag = new FileFeederTaskHolder(file.getSubAccount(), file.getBox(), file.getPath() + file.getName(), version);
						downTask.setTag(tag);
					}
				} else {
					model.setVersionForUpdate(file.getSubAccount(), file.getBox(), file.getPath(), file.getName(), version);
				}
			}

			if (downTask == null) {
				if (model.isConnectionEnabled()) {
					if (fbController == null) {
						downTask = model.DownloadFile(version);

						if (downTask.getKey() == null) {
							downTask.setKey(model.getSelectedItem().getName());
						}
					} else {
						downTask = fbController.DownloadFile(version, -1L);
						String subAccount = model.getCurrentSubAccountName();
						FileFeederTaskHolder tag = new FileFeederTaskHolder(subAccount, fbController.getCurrentBox(), fbController.getCurrentPath()
								+ fbController.getSelectedItem().getName(), null);

						// Repeats the pinned-tab test so that the tag carries the pinned version
						// in that case and the requested version otherwise.
						if ((fbController != null) && (fbController.isPinnedBrowser()) && fbController.getCurrentVersion() == null) {
							tag.setVersion(pinnedVersion);
						} else {
							tag.setVersion(version);
						}

						downTask.setTag(tag);

						if (downTask.getKey() == null) {
							downTask.setKey(file.getName());
						}
					}
				} else {
					AppHelper.showMessage(this, getString(R.string.no_connection));
					this.finish();
				}
			}
		}
	}

	/**
	 * Resolves sub-account, box, path and encryption key the same way openFileVersion does. The
	 * key comes from the pinned item or from the controller. Nothing here runs while a listing
	 * task is already held.
	 */
	private void getFileVersion(FileBrowserController fbController) {
		Log.i(TAG, "get file version for file " + file.getName());

		if (listTask == null) {
			String subAccount = model.getCurrentSubAccountName();
			String box;
			String path;
			String key;

			if (fbController.isPinnedBrowser()) {
				subAccount = fbController.getSelectedItem().getSubAccount();
				box = fbController.getSelectedItem().getBox();
				path = fbController.getSelectedItem().getPath();
				key = ((AOSPinnedFile) fbController.getSelectedItem()).getEncryptionKey();
			} else {
				box = fbController.getCurrentBox();
				if (fbController.isSearchMode()) {
					path = fbController.getSelectedItem().getPath() + "/";
				} else {
					path = fbController.getCurrentPath();
				}
				key = fbController.getEncryptionKey();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w(TAG, String.format("onPause %s", this.toString()));
		model.removeFolderListener(this);
		model.setClearEnabled(true);
		// Stops the poller from rescheduling. The download itself keeps running and is reconnected
		// in the next onResume.
		isInterrupted = true;
		model.setFilePreviewActivity(null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.w(TAG, String.format("onStart %s", this.toString()));
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.w(TAG, String.format("onRestart %s", this.toString()));
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.w(TAG, String.format("onStop %s", this.toString()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, String.format("onDestroy %s", this.toString()));
	}

	/**
	 * Cancels and aborts both tasks and clears them. The next onResume then sees no opening
	 * underway and starts again. The message is reset so that a recreated view shows the loading
	 * text.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isInterrupted = true;
		if (downTask != null) {
			downTask.cancel();
			downTask.abort();
		}
		if (listTask != null) {
			listTask.cancel();
			listTask.abort();
		}
		downTask = null;
		listTask = null;
		messageText = getString(R.string.loading);
		model.setFilePreviewActivity(null);
	}

	@Override
	public void FolderUpdated(AOSTask task) {
	}

	/**
	 * Final step for both downloads and local copies. A null task just closes. Errors are split by
	 * kind: no connection closes, no free space shows a message and closes, and anything else
	 * shows a message and keeps the task's tag. On success the viewer is launched.
	 */
	@Override
	public void FileDownloaded(AOSTask task) {

		isInterrupted = true;

		if (task == null) {

			Log.e(TAG, String.format("FileDownloaded null"));
			this.onBackPressed();
		} else {
			Log.i(TAG, String.format("FileDownloaded key = %s", task.getKey()));

			if (task.error() != null) {
				Log.e(TAG, String.format("Downloading Error y = %s", AppHelper.generateMessageFromError(this, task.error())));
				if (AOSModel.isNoConnectionError(task.error())) {
					onBackPressed();
					finish();
				} else if (AOSModel.isNoSpaceLeftError(task.error())) {
					Log.w(TAG, "No space left error");
					AppHelper.showMessage(this, getString(R.string.no_free_space_sd_title));
					this.onBackPressed();
				} else {
					AppHelper.showMessage(this, getString(R.string.connection_problem));

					tag = (FileFeederTaskHolder) task.getTag();
				}
			} else {
				StorageFileFeederTask sfft = (StorageFileFeederTask) task;
				if (sfft.progress() != 0) {
					messageTextView.setText(R.string.done);
				}

				destFile = new File(task.getDestination());

				// Pictures are copied to the public Pictures directory
				if (FileListAdapter.isPicture(destFile.getName())) {
					final File destDir = new File(Environment.getExternalStorageDirectory(), "Pictures");
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					File publicDest = new File(destDir, destFile.getName());
					try {
						FileUtilities.copyFile(destFile, publicDest);
						destFile = publicDest;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				viewDoc = new Intent(android.content.Intent.ACTION_VIEW);
				viewDoc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				@SuppressWarnings("unused")
				MimeTypeMap mime = MimeTypeMap.getSingleton();

				viewDoc.setDataAndType(Uri.fromFile(new File(destFile.getAbsolutePath())), getMIMEbyFilename(destFile.getAbsolutePath()));
				Log.i("FILE DOWNLOADED ", destFile.getAbsolutePath() + "  " + getMIMEbyFilename(destFile.getAbsolutePath()));
				PackageManager pm = getPackageManager();
				// Only matching activities that handle the default category are counted. With
				// none, the user is told that no application can open the file.
				List<ResolveInfo> apps = pm.queryIntentActivities(viewDoc, PackageManager.MATCH_DEFAULT_ONLY);
				if (apps.size() > 0) {
					tag = (FileFeederTaskHolder) task.getTag();
					// While the track-changes dialog is showing, launching waits for one of the
					// dialog buttons.
					if (isTrackChangesDialogVisible == false) {

						if (FileListAdapter.isPicture(destFile.getName())) {
							model.addImageToDB(destFile);
						}
						startActivity(viewDoc);

						downTask = null;
						listTask = null;
						this.finish();
					}
				} else {
					AppHelper.showMessage(this, getString(R.string.application_not_found));
					this.onBackPressed();
				}

				// Clears state and closes on every success path, unless the dialog is still
				// pending.
				if (isTrackChangesDialogVisible == false) {
					messageText = null;
					file = null;
					fileVersionOnServer = null;
					this.onBackPressed();
					this.finish();
				}
			}
		}
	}

	/**
	 * Takes the text after the last dot, in lower case, and maps it. Example: "report.PDF" gives
	 * "pdf". A name with no dot gives index -1, so the whole name is looked up. Unknown extensions
	 * map to application/octet-stream.
	 */
	public static String getMIMEbyFilename(String fileName) {
		final int dotIndex = fileName.lastIndexOf(".");
		String extension = fileName.substring(dotIndex + 1, fileName.length());

		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String type = mtm.getMimeTypeFromExtension(extension.toLowerCase());
		if (type == null) {
			type = "application/octet-stream";
		}
		return type;
	}

	@Override
	public void LinksObtained(AOSTask task) {
	}

	@Override
	public void ImageDownloaded(AOSTask task) {
	}

	@Override
	public void SearchUpdated(AOSTask task) {
	}

	private void findViews() {
		progress = (ProgressBar) findViewById(R.id.progressBar);
		messageTextView = (TextView) findViewById(R.id.listMessageView);
	}

	private static final int FILE_TRACK_CHANGES_DIALOG = 0;

	/**
	 * Both buttons start the viewer, clear all static state and close the screen. Only the first
	 * one also records the opened file in the model through onFileOpen.
	 */
	private Dialog createFileTrackChangesConfirmation() {

		return DialogCreater.createUploadFileDialog(this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onFileOpen();
				startActivity(viewDoc);

				downTask = null;
				listTask = null;
				messageText = null;
				file = null;
				fileVersionOnServer = null;
				FilePreviewActivity.this.finish();

				isTrackChangesDialogVisible = false;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				startActivity(viewDoc);
				downTask = null;
				listTask = null;
				messageText = null;
				file = null;
				fileVersionOnServer = null;
				FilePreviewActivity.this.finish();
				isTrackChangesDialogVisible = false;
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i("FM", "onCreateDialog");
		Dialog dialog;
		switch (id) {
			case FILE_TRACK_CHANGES_DIALOG:
				dialog = createFileTrackChangesConfirmation();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/**
	 * Needs tag and destFile from a successful FileDownloaded. It passes the file's location,
	 * version, path on disk, last-modified time and length to the model.
	 */
	private void onFileOpen() {
		model.onFileOpen(tag.getSubAccount(), tag.getBox(), tag.getPath(), tag.getVersion(), destFile.getAbsolutePath(), new Date(destFile.lastModified()), destFile.length());
	}
}
