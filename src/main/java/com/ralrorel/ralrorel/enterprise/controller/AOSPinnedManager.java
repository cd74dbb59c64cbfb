/*
 * Keeps a local pinned copy of remote files and folders, scoped to the login stored under the
 * "Login" preference. Pin records each item as a database row through StorageDBFeeder, then copies
 * it from an existing local or cached copy or marks it absent for download. DownloadPinnedFiles
 * runs a PinnedFilesDownloader thread that rebuilds downloadQueue from the database and downloads
 * one file at a time, starting the next from its FileDownloaded callback. CheckUpdates runs an
 * UpdateChecker that sends every pinned item's version to the server and writes changes back to
 * the rows, which in turn start downloads. FolderList and DownloadFile answer browsing requests
 * from the database and report back on the handler's thread through taskCompleted, which forwards
 * to taskListener.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSUpdateListener;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSObject;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.AOSTaskListener;
import com.lanlenex.enterprise.AOSUpdatesHolder;
import com.lanlenex.enterprise.FileUtilities;
import com.lanlenex.enterprise.StorageFileFeederTask;
import com.lanlenex.enterprise.UpdatesItem;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AOSTaskListener so that local tasks built in FolderList and DownloadFile can report
 * through taskCompleted, which forwards them to the registered taskListener.
 */
public class AOSPinnedManager implements AOSTaskListener{
	public static final String TAG = "AOSPinnedManager";
	/**
	 * Static counter shared by every manager instance; each new PinnedFilesDownloader takes the
	 * next value only to tell downloader threads apart in log lines.
	 */
	private static int ID = 0;
	
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so the manager must be
	 * built on a thread that has one; worker threads post their completions through it.
	 */
	private final Handler handler = new Handler();
	private AOSTaskListener taskListener = null;
	
	/**
	 * Appended to either the external app-data directory or the context cache directory, so pinned
	 * content always sits in a "files" subfolder.
	 */
	private static final String PINNED_DIR = "/files/";
	private StorageDBFeeder dbFeeder = null;
	private SharedPreferences preferences = null;
	private AOSModel model = null;
	
	private File pinnedDir = null;
	
	/**
	 * Files still waiting to be downloaded: Pin appends here, the downloader's run clears and
	 * rebuilds it from the database, DownloadNextFile takes entries from the front, and
	 * FolderListExecutor reads it to flag failed downloads.
	 */
	private final List<PinnedDownload> downloadQueue = new ArrayList<PinnedDownload>();
	/**
	 * The file whose download was started most recently; FileDownloaded uses it to update the
	 * database, and FolderListExecutor uses it to mark that file as in progress.
	 */
	private PinnedDownload currentDownload;
	
	/**
	 * Written by the worker thread in FolderListExecutor with the most recent listing read from
	 * the database.
	 */
	private AOSFolder lastFolderList = null;
	
	/**
	 * These start as unstarted threads that report IsInProgress false, so the first
	 * DownloadPinnedFiles or CheckUpdates call replaces them with a new instance and starts it.
	 */
	private PinnedFilesDownloader downloader = new PinnedFilesDownloader();
	private UpdateChecker updater = new UpdateChecker();
	
	
	
	public AOSPinnedManager(Context _context,AOSModel _model ) {
		model = _model;

		// Preferences come from the model and supply the "Login" value that scopes every database
		// query below.
		preferences = model.getAppPrefs();
		
		// With external storage mounted, pinned files go to
		// <external>/Android/data/com.ralrorel.ralrorel.enterprise/files/; otherwise they go to
		// <cache>/files/.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			pinnedDir = new File(Environment.getExternalStorageDirectory() , "/Android/data/"+ "com.ralrorel.ralrorel.enterprise" +PINNED_DIR);
		}
		else pinnedDir = new File(_context.getCacheDir() , PINNED_DIR);
		
		Log.i("Pinned dir", pinnedDir.getAbsolutePath());
		// Creates the directory tree once at startup; the result of mkdirs is not checked here,
		// and DeleteUnpinnedFiles retries the creation if listing later fails.
		if(!pinnedDir.exists()){
			pinnedDir.mkdirs();
		}
		
		// The database helper also receives the pinned directory, and every later lookup resolves
		// local paths against that same root.
		dbFeeder = new StorageDBFeeder(_context , pinnedDir);

	}

	/**
	 * Pins the item at the root of the pinned directory by passing "/" as the local path.
	 */
	public void Pin(AOSFilesystemObject _item,String _subAccount,String _box,String _boxDisplayName,String _path,String _encKey) {
	    Log.i(TAG, "PIN " + _subAccount + _box + _path + _item.getName());
		Pin(_item,_subAccount,_box,_boxDisplayName,_path,_encKey,"/");
	}
	
	/**
	 * A regular file gets one row and a queue entry, a folder gets a row plus a FolderPinner that
	 * pins its files later, and any other type is ignored; every case then asks the downloader to
	 * start.
	 */
	public void Pin(AOSFilesystemObject _item,String _subAccount,String _box,String _boxDisplayName,String _path,String _encKey,String _localPath) {
		
		if (_item instanceof AOSRegularFile) {
			AOSRegularFile file = (AOSRegularFile) _item;
			
			ContentValues initialValues = new ContentValues();
			// The uid column is the current login, or an empty string when none is stored; every
			// query in this class uses the same key, so pins never cross logins.
			initialValues.put("uid", preferences.getString("Login", ""));
			initialValues.put("subaccount", _subAccount);
			initialValues.put("box", _box);
			initialValues.put("box_display_name", _boxDisplayName);
			
			String path = _path;
			// Normalises the remote folder so the full path joins cleanly, e.g. "/docs" and
			// "a.txt" give "/docs/a.txt", the same as "/docs/" would.
			if(!_path.endsWith("/")) path += "/";
			
			initialValues.put("path", path + file.getName());
			initialValues.put("localpath", _localPath);
			// Picks a name that no other pinned file already uses in the same local folder (see
			// getValidFileName), so two remote files with equal names never overwrite each other
			// on disk.
			String _localName = getValidFileName(_localPath, file.getName() );
			initialValues.put("localname", _localName);
			initialValues.put("isfolder", 0);
			
			Log.w(TAG, "FILE PIN - " + path  + file.getName() + " to " + this.getPinnedDir() + _localPath + _localName);
			
			String _localTmpName = model.getLocalPath(_subAccount, _box, path + file.getName() );
			// A path the model remembers is dropped when nothing exists on disk there, so the code
			// falls through to the cache or to a download instead of copying a missing file.
			if(_localTmpName != null && !(new File(_localTmpName)).exists() ) _localTmpName = null; //проверка на дурака
						
			String _localCacheName = model.getFileFromCache(_subAccount, _box,
					path + file.getName(),file.getVersion(), null, file.getSize(), _encKey);
			if(_localCacheName != null && !(new File(_localCacheName)).exists() ) _localCacheName = null; //проверка на дурака
			
			// Source order is the model's local copy first, then the cache, then a later download;
			// only the first available one is used.
			if(_localTmpName!= null) {
				File tmpFile = new File(_localTmpName);
				if (tmpFile.exists()) {
					Log.i(TAG, "local copy of file exists");
					try {
						// localPath starts and ends with "/", so "/" + "a.txt" puts the copy
						// directly in the pinned root, while "/Docs/" + "a.txt" puts it in a
						// subfolder that mkdirs creates first.
						File destination = new File(pinnedDir, _localPath + _localName);
						destination.getParentFile().mkdirs();
						FileUtilities.copyFile(tmpFile, destination);
						
						String serverVersion = model.getServerVersion(_subAccount, _box,path + file.getName());
						Log.w(TAG, "FILE PIN -- loca copy detected " + serverVersion + " " + _localTmpName);
						
						// A copy taken from the model's local file is treated as matching the
						// server, so both version columns hold the server version and the status
						// is "present" at once.
						initialValues.put("curversion", serverVersion);
						initialValues.put("size", destination.length());
						Log.w(TAG, "FILE PIN --- loca copy transfered and up to date");
						
						initialValues.put("version", serverVersion);
						initialValues.put("status", "present");
						
						// Points the model's record for this remote path at the pinned copy, so
						// later opens use it; UnPin reverses this by copying the file back to a
						// temporary location.
						model.setLocalPath(_subAccount, _box, path + file.getName(), destination.getAbsolutePath());
						model.setLocalVersion(_subAccount, _box, path + file.getName(), new Date(destination.lastModified()) );
					} catch (IOException e) {
						Log.i(TAG, "file copy error");
						e.printStackTrace();
					}
				}
			}
			else if(_localCacheName != null) { //copy from cache
				File tmpFile = new File(_localCacheName);
				if (tmpFile.exists()) {
					Log.i(TAG, "local copy of file exists in CACHE");
					try {
						File destination = new File(pinnedDir, _localPath + _localName);
						destination.getParentFile().mkdirs();
						FileUtilities.copyFile(tmpFile, destination);
						
						Log.w(TAG, "FILE PIN -- loca copy detected in CACHE " + file.getVersion() + " " + _localCacheName);
						
						initialValues.put("curversion", file.getVersion() );
						initialValues.put("size", destination.length());
						Log.w(TAG, "FILE PIN --- loca copy transfered and up to date");	
						
						initialValues.put("version", file.getVersion());
						initialValues.put("status", "present");
					} catch (IOException e) {
						Log.i(TAG, "file copy error");
						e.printStackTrace();
					}
				}
			}
			else {
				// Without any local copy the row is marked "absent" with an empty current version,
				// and the entry queued below is what the downloader fetches.
				Log.w(TAG, "FILE PIN -- loca copy not found - file will be downloaded");
				initialValues.put("version", file.getVersion());
				initialValues.put("curversion", "");
				initialValues.put("size",  file.getSize());
				
				initialValues.put("status", "absent");
			}
			

			
			// The encryption key is stored in the "enkkey" column and later goes into every
			// download request and update check for this item.
			initialValues.put("enkkey", _encKey);
			
			int is_shared = 0;
			// Stored as 1 for a shared file and 0 otherwise.
			if(file.isShared()) is_shared++;
			initialValues.put("is_shared", is_shared);
			// No time zone is written; dates use the device's default zone, and
			// StorageDBFeeder.getFileFromCursor parses them with the same pattern.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Both timestamps use the pattern declared just above, so the columns keep one fixed
			// text layout.
			initialValues.put("lastbackup", df.format(file.getLastBackupDateTime()));
			initialValues.put("modified", df.format(file.getModifiedDateTime()));
			
			dbFeeder.insert(initialValues);
			
			// The queue entry's local path is relative to the pinned root, e.g. "/Docs/" + "a
			// (1).txt"; a downloader that is already running clears and rebuilds the queue, so
			// this entry mainly serves the listing until then.
			downloadQueue.add(new PinnedDownload(_subAccount, _box, path + file.getName(), file.getVersion(),_localPath + _localName , file.getSize(), _encKey ));
			
		} else if (_item instanceof AOSFolder) {
			AOSFolder folder = (AOSFolder) _item;
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("uid", preferences.getString("Login", ""));
			initialValues.put("subaccount", _subAccount);
			initialValues.put("box", _box);
			initialValues.put("box_display_name", _boxDisplayName);
			
			String path = _path;
			if(!_path.endsWith("/")) path += "/";
			
			initialValues.put("path", path + folder.getName());
			initialValues.put("localpath", _localPath);
			String localName =  getValidFolderName(_localPath, folder.getName());
			initialValues.put("localname", localName );
			// Folder rows start as "absent"; FolderPinner sets them to "present" once a listing of
			// the folder has been processed.
			initialValues.put("isfolder", 1);
			initialValues.put("version", folder.getVersion());
			initialValues.put("status", "absent");
			
			initialValues.put("enkkey", _encKey);
			
			int is_shared = 0;
			// Folders are always stored as not shared.
			initialValues.put("is_shared", is_shared);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			initialValues.put("lastbackup", df.format(folder.getLastBackupDateTime()));
			initialValues.put("modified", df.format(folder.getModifiedDateTime()));
			
			dbFeeder.insert(initialValues);
		
			// Normalises _path itself, not the local copy made above, because FolderPinner
			// receives _path directly.
			if(!_path.endsWith("/")) _path +=  "/";
			
			// The child local path nests under the folder's chosen local name, e.g. "/" + "Docs" +
			// "/" gives "/Docs/", so files pinned later land in that subfolder.
			FolderPinner folderPinner = new FolderPinner(_subAccount,
					_box,_boxDisplayName,_path + folder.getName(), _encKey,_localPath + localName + "/", localName);
			// The thread's run only registers the FolderPinner as a folder listener; the files
			// themselves are pinned when a folder listing arrives.
			folderPinner.start();
		}
		
		// Runs for every pin, including the folder case and unknown types, so newly queued files
		// are picked up or a restart is requested from a busy downloader.
		DownloadPinnedFiles(false);
	}

	
	/**
	 * Splits at the last dot and appends a counter until the name is free, e.g. "report.pdf" taken
	 * gives "report (1).pdf", then "report (2).pdf"; "archive.tar.gz" becomes "archive.tar (1).gz"
	 * and "README" becomes "README (1)".
	 */
	private String getValidFileName(String _localPath , String _name ){
		String fileName = toLocalName(_name);
		
		int dotIndex = fileName.lastIndexOf(".");
		String name ="";
		String ext = "";
		if(dotIndex != -1 ) {
			name = fileName.substring(0, dotIndex);
			ext = fileName.substring(dotIndex+1);
		}
		else name = fileName;
			
		int i = 1;
		while (dbFeeder.containsFile(_localPath, fileName)) {
			fileName = String.format(dotIndex != -1 ? "%s (%d).%s" : "%s (%d)", name, i++, ext);
		}
		
		return fileName;
	}
	
	/**
	 * The counter is appended to the current candidate, so when "Docs" and "Docs (1)" both exist
	 * the result is "Docs (1) (2)".
	 */
	private String getValidFolderName(String _localPath , String _name ){
		String folderName = toLocalName(_name);
		int i = 1;
		while (dbFeeder.containsFolder(_localPath, folderName)) {
			folderName = String.format("%s (%d)", folderName, i++);
		}
		return folderName;
	}
	
	/**
	 * Replaces path separators so a remote name always stays one path component under the pinned
	 * directory, and turns "." and ".." into "_" and "__" so they cannot point at the current or
	 * parent directory.
	 */
	private static String toLocalName(String _name) {
		String name = _name.replace('/', '_').replace('\\', '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}
	
	
	//////////////////////////Delete//////////////////////////////////
	
	public void UnPin(AOSFilesystemObject _item) {
		String subAccount = model.getCurrentSubAccountName();
		String box = model.getCurrentBox();
		String path = model.getCurrentPath();
		String localPath = null;
		String localName = null;
		String name = _item.getName();
		
		// In the pinned browser, the item's own fields are authoritative, because the model's
		// current path is the local pinned view rather than the remote location.
		if(model.isPinnedBrowser()) {//get real data from pinned controller
			if (_item instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile) _item;
				subAccount = file.getSubAccount();
				box = file.getBox();
				path = file.getPath();
				localPath = file.getLocalPath();
				localName = file.getLocalName();
			} else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				subAccount = folder.getSubAccount();
				box = folder.getBox();
				
				path = folder.getPath();
				localPath = folder.getLocalPath();
				localName = folder.getLocalName();
				
				// For the open folder the path is extended to include the folder itself, so
				// trimming the trailing slash below gives its row path, e.g. "/a/" and "b" give
				// "/a/b/", then "/a/b".
				if(model.getCurrentFolderItem() == _item) {
					path += _item.getName() + "/";
				}
			}
				// The pinned-browser deletion passes the name together with the local path and
				// local name, while the branch below deletes by full remote path only.
				if(model.getCurrentFolderItem() != _item) dbFeeder.delete(preferences.getString("Login", ""), subAccount, box,name, localPath, localName);
				else {
					name = path.substring(0, path.length()-1);
					dbFeeder.delete(preferences.getString("Login", ""),subAccount, box, name, localPath, localName);
				}
		}
		else {
			if(model.getCurrentFolderItem() != _item) dbFeeder.delete(preferences.getString("Login", ""),subAccount, box, path + _item.getName());
			else {
				
				// The open folder is removed by its own path, e.g. current path "/a/b/" becomes
				// "/a/b".
				dbFeeder.delete(preferences.getString("Login", ""),subAccount, box, path.substring(0, path.length()-1));
			}
		}
		
		// Runs after the row is gone, so a download in flight for the unpinned item is stopped as
		// well.
		removeActivePinDownloading(subAccount, box, path, name, _item.getVersion());
		
		
	}
	
	/**
	 * Before removing the row, copies the pinned file back to the model's temporary location and
	 * points the model's record at it, so the local copy stays usable after unpinning.
	 */
	public void UnPin(String subAccount,String box,String path,String name, String version) {
	    Log.i(TAG, "UNPIN " + subAccount + box + path + name);
		Log.w(TAG, "FILE UNPIN - version in list " + version + " " + box + path + name);
		
		// A null current version means no row for this login and path; in that case only the
		// deletion and cancellation at the end run.
		String currentVersion = dbFeeder.getCurrentVersion(preferences.getString("Login", ""), subAccount , box, path + name);
		if (currentVersion != null) {
			Log.w(TAG, "FILE UNPIN -- current version in DB " + currentVersion);
			//copy to tmp if the pinned file exists
			String localFavPath = model.getLocalPath(subAccount, box, path + name);
			if (localFavPath != null) {
				Log.w(TAG, "FILE UNPIN -- file in 2waySyncDB " + localFavPath);
				File localFavFile = new File(localFavPath);
				if(localFavFile.exists()){
					Log.w(TAG, "FILE UNPIN --- file exists");
					// When the copy would not fit, the model's record for the path is dropped
					// instead, so the model keeps no path into the pinned directory.
					if(FileUtilities.isEnoughFreeSpaceInExternalStorage(localFavFile)){
						File tmpFile = model.getTmpFile(subAccount, box, path, name);
						
						if(!tmpFile.getParentFile().exists()) {
							tmpFile.getParentFile().mkdirs();
						}
						try {
							Log.i(TAG, "copy from Fav to tmp");
							FileUtilities.copyFile(localFavFile, tmpFile);
							model.setLocalPath(subAccount, box, path + name, tmpFile.getAbsolutePath());
							// Uses the copy's own modification time as the model's local version,
							// the same way Pin does for the pinned copy.
							model.setLocalVersion(subAccount, box, path + name, new Date(tmpFile.lastModified()) );
							Log.w(TAG, "FILE UNPIN --- copy to " + tmpFile.getAbsolutePath());	
						} catch (IOException e) {
							Log.e(TAG, "FILE UNPIN: "+e.getMessage());
							e.printStackTrace();
						}
					}else {
						Log.e(TAG, "FILE UNPIN --- not enough free space");	
						model.deleteFileRecord(subAccount, box, path + name);
					}
				}
				else {
					Log.e(TAG, "FILE UNPIN --- LocalFavPath = null");
				}
			}
		} else {
			Log.e(TAG, "FILE UNPIN -- current version in DB null");
		}
		
		// Deletes the row whether or not the copy back succeeded.
		dbFeeder.delete(preferences.getString("Login", ""),subAccount, box, path + name);
		removeActivePinDownloading(subAccount, box, path, name, version);
		
	}
	
	/**
	 * A task the model reports as active for this file and version is cancelled and aborted;
	 * otherwise, while the downloader runs, the removal is handed to it. Any exception is only
	 * printed, so an unpin always completes.
	 */
	private void removeActivePinDownloading(String subAccount,String box,String path,String name,String version) {
		//cancel download if active
		try {
			AOSTask activeDownloadingTask = model.getActiveDownloadingTaskForFile(subAccount, box, path + name , version);
			if(activeDownloadingTask == null) {
				if(downloader.IsInProgress()) {
					downloader.removeDownloadTask(subAccount, box, path, name, version);
				}
			}
			if(activeDownloadingTask != null) {
				activeDownloadingTask.cancel();
				activeDownloadingTask.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the item's location the same way as UnPin and reports whether a row exists for it;
	 * the open folder is looked up by the current path without its trailing slash.
	 */
	public boolean isPinned(AOSFilesystemObject _item) {
		String subAccount = model.getCurrentSubAccountName();
		String box = model.getCurrentBox();
		String path = model.getCurrentPath();
		
		if(model.isPinnedBrowser()) {//get real data from pinned controller
			if (_item instanceof AOSRegularFile) {
				AOSRegularFile file = (AOSRegularFile) _item;
				subAccount = file.getSubAccount();
				box = file.getBox();
				path = file.getPath();
			} else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				subAccount = folder.getSubAccount();
				box = folder.getBox();
				path = folder.getPath();
				
				if(model.getCurrentFolderItem() == _item) {
					path += _item.getName() + "/";
				}
			}
		}
		
		boolean result;
		if(model.getCurrentFolderItem() != _item)
			result = dbFeeder.contains(preferences.getString("Login", ""), subAccount, box, path + _item.getName());
		else {		
			result = dbFeeder.contains(preferences.getString("Login", ""), subAccount, box, path.substring(0, path.length()-1));
		}
		return result;
	}
	
	
	/**
	 * path must end with "/" so that path + name forms the full remote path used as the row key.
	 */
	public boolean isPinned(String subAccount, String box, String path,String name ) {
		return dbFeeder.contains(preferences.getString("Login", ""), subAccount, box, path + name);
	}
	
	/**
	 * True only when the row says "present" and the file also exists on disk, so a deleted local
	 * copy reads as not present.
	 */
	public boolean isPresent(FileBrowserController fbController,AOSFilesystemObject _item) {
		FileLocationData info = getFileLocationData(fbController, _item);
		return info.resultIsPresent && info.resultFile.exists();
	}
	
	/**
	 * Checks only the disk, ignoring the row's status.
	 */
	public boolean isExist(FileBrowserController fbController,AOSFilesystemObject _item) {
		FileLocationData info = getFileLocationData(fbController, _item);
		return info.resultFile.exists();
	}
	
	public boolean isPresent(AOSFilesystemObject _item,String _subAccount,String _box,String _path) {
		FileLocationData info = getFileLocationData(_item,_subAccount,_box,_path);
		return info.resultIsPresent && info.resultFile.exists();
	}
	
	public boolean isExist(AOSFilesystemObject _item,String _subAccount,String _box,String _path) {
		FileLocationData info = getFileLocationData(_item,_subAccount,_box,_path);
		return info.resultFile.exists();
	}
	
	/**
	 * Each setter and getter below joins path and name into the full remote path and scopes the
	 * row by the current login, so path is expected to end with "/".
	 */
	public void setVersion(String subAccount,String box,String path,String name,String version ) {
		dbFeeder.setFileVersion(preferences.getString("Login", ""), subAccount, box, path + name, version);
	}
	
	public void setVersionForUpdate(String subAccount,String box,String path,String name,String version ) {
		dbFeeder.setVersion(preferences.getString("Login", ""), subAccount, box, path + name, version);
	}
	
	public void setCurrentVersion(String subAccount,String box,String path,String name,String version ) {
		dbFeeder.setCurrentVersion(preferences.getString("Login", ""), subAccount, box, path + name, version);
	}
	
	public void setLastBackup(String subAccount,String box,String path,String name, Date date ) {
		dbFeeder.setLastBackup(preferences.getString("Login", ""), subAccount, box, path + name, date);
	}
	
	public void setModified(String subAccount,String box,String path,String name, Date date ) {
		dbFeeder.setModified(preferences.getString("Login", ""), subAccount, box, path + name, date);
	}
	
	public void setSize(String subAccount,String box,String path,String name,long size ) {
		dbFeeder.setSize(preferences.getString("Login", ""), subAccount, box, path + name, size);
	}
	
	public String getVersion(String subAccount,String box,String path,String name ) {
		return dbFeeder.getVersion(preferences.getString("Login", ""), subAccount, box, path + name);
	}
	
	public String getCurrentVersion(String subAccount,String box,String path,String name ) {
		return dbFeeder.getCurrentVersion(preferences.getString("Login", ""), subAccount, box, path + name);
	}
	
	//////////////////////Util//////////////////////////
	public String getLocalPath(String subAccount,String box,String path,String name) {
		String result = null;
			String localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), subAccount, box, path + name);
			if(localPath != null) {
				String localName = dbFeeder.getLocalName(preferences.getString("Login", ""), subAccount, box, path + name); 
				result = pinnedDir.getAbsolutePath() + localPath + localName;
			}
		
		return result;
	}
	
	/**
	 * Holds the result of resolving an item to its row key and local file; the constructor fills
	 * the key from the model's current state, and each resolver overwrites the fields it knows.
	 */
	private class FileLocationData{
		private File resultFile;
		private boolean resultIsPresent;
		private String subAccount;
		private String box;
		private String path;
		private String localPath = null;
		private String localName = null;
		
		public FileLocationData() {
			subAccount = model.getCurrentSubAccountName();
			box = model.getCurrentBox();
			path = model.getCurrentPath();
		}
	}
	
	/**
	 * Fills the remote key and local parts either from a pinned item's own fields or, for the
	 * normal browser, by looking them up in the database under the controller's current box and
	 * path.
	 */
	private FileLocationData getFileLocationData(FileBrowserController fbController,AOSFilesystemObject _item) {
		FileLocationData res = new FileLocationData();
		res.subAccount = model.getCurrentSubAccountName();
		res.box = fbController.getCurrentBox();
		res.path = fbController.getCurrentPath();
		res.localPath = null;
		res.localName = null;
		
		if(fbController.isPinnedBrowser()) {//get real data from pinned controller
			if (_item instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile) _item;
				res.subAccount = file.getSubAccount();
				res.box = file.getBox();
				// For pinned items the row key is the item's path plus its name, the same key the
				// normal-browser branch builds from the current path.
				res.path = file.getPath() + file.getName();
				res.localPath = file.getLocalPath();
				res.localName = file.getLocalName();
			} else if (_item instanceof AOSPinnedFolder) {
				AOSPinnedFolder folder = (AOSPinnedFolder) _item;
				res.subAccount = folder.getSubAccount();
				res.box = folder.getBox();
				res.path = folder.getPath() + folder.getName();
				res.localPath = folder.getLocalPath();
				res.localName = folder.getLocalName();
			}
		}
		else{
			res.path = res.path + _item.getName();
			
			res.localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), res.subAccount, res.box, res.path);
			res.localName = dbFeeder.getLocalName(preferences.getString("Login", ""), res.subAccount, res.box, res.path);
		}
		
		// localPath begins with "/", so plain concatenation with the absolute root gives e.g.
		// "<root>/Docs/a.txt".
		res.resultFile = new File(pinnedDir.getAbsolutePath() + res.localPath + res.localName);
		
		String statusName = dbFeeder.getStatus(preferences.getString("Login", ""), res.subAccount , res.box, res.path);
		// Only the exact status string "present" counts; "absent" and anything else read as not
		// present.
		res.resultIsPresent = statusName.equals("present") ;
		Log.i(TAG, "      file status (getFileLoactionData)" + statusName 
				+ " " + res.box + res.path + " " + res.resultFile.getAbsolutePath()  + " ");
		return res;
	}
	
	/**
	 * Same resolution for a caller that already knows the location; _path must end with "/".
	 */
	private FileLocationData getFileLocationData(AOSFilesystemObject _item,String _subAccount,String _box,String _path) {
		
		FileLocationData res = new FileLocationData();
		res.subAccount = _subAccount;
		res.box = _box;
		res.path = _path;
		
		res.localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""), res.subAccount, res.box, res.path + _item.getName());
		res.localName = dbFeeder.getLocalName(preferences.getString("Login", ""), res.subAccount, res.box, res.path + _item.getName());
		
		res.resultFile = new File(pinnedDir.getAbsolutePath() + res.localPath + res.localName);
		
		res.resultIsPresent = dbFeeder.getStatus(preferences.getString("Login", ""), res.subAccount , res.box, res.path + _item.getName()).equals("present");
		return res;
	}
	
//////////////////////////////////////////BLOK DOWNLOADER/////////////////////////////////////////////////
	private class PinnedFilesDownloader extends Thread implements AOSFolderListener{
		public int ID = 0;
		private boolean isInterrupted = false;
		private boolean restart = false;
		private boolean isInProgress = false;
		
		private AOSTask task = null;
		
		public void removeDownloadTask(String subAccount,String box,String path,String name, String version) {
			
		}
		
		public PinnedFilesDownloader() {
			super();
			this.ID = AOSPinnedManager.ID++;
			Log.w(TAG, "pinned download -- " + this.ID + " created ");
		}
		
		/**
		 * Aborts the running task, if any, and sets the flag that stops DownloadNextFile from
		 * starting another file.
		 */
		public void Interrupt(){
			if(task != null) {
				Log.w(TAG, "pinned download -- " + this.ID + " task abort ");
				task.abort();
			}
			Log.w(TAG, "pinned download -- " + this.ID + " interrupt ");
			isInterrupted = true;
		}
		
		/**
		 * When set, the end of the chain calls DownloadPinnedFiles again, so files pinned while
		 * this thread was busy are picked up by a fresh pass.
		 */
		public void setRestart( boolean _restart){
			Log.w(TAG, "pinned download -- " + this.ID + " set restart " + _restart);
			restart = _restart;
		}
		
		public boolean IsInProgress(){
			return isInProgress;
		}
		
		
		@Override
		public void run() {
			Log.i(TAG, "pinned download -- " + this.ID + " DOWNLOADER started ");
			isInProgress = true;
			
			// Rebuilds the queue from every pinned file row of this login, dropping entries added
			// earlier by Pin; only AOSPinnedFile entries are queued.
			downloadQueue.clear();
			AOSFolder folder = (AOSFolder) dbFeeder.PinnedList(preferences.getString("Login", ""));
			for (AOSFilesystemObject object : folder.subitems) {
				if(object instanceof AOSPinnedFile ) {
					AOSPinnedFile file = (AOSPinnedFile) object;
					Log.i(TAG, "pinned download -- " + this.ID + " " + file.getName());
					downloadQueue.add(new PinnedDownload(file.getSubAccount(), file.getBox(), file.getPath()+file.getName(),file.getVersion(), file.getLocalPath()+file.getLocalName() , file.getSize(), file.getEncryptionKey() ));
				}
			}
			Log.i(TAG, "pinned download -- " + this.ID + " Queue formed. size = " + downloadQueue.size());
			
			// Registers before the first download so its completion arrives in FileDownloaded;
			// DownloadPinnedFiles removes the previous downloader's registration before replacing
			// it.
			model.addFolderListener(this);
			
			// An empty queue ends the pass at once, with restart left as it was.
			if( downloadQueue.size()==0) {
				isInProgress = false;
				Log.i(TAG, "pinned download -- " + this.ID + " Pinned downloading finished in run() - downloadQueue.size() == 0");
			}
			else {
				try {
					// Waits ten seconds before the first download; an interruption of the sleep is
					// only printed and the download still starts.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(!DownloadNextFile() ) {
					isInProgress = false;
					Log.i(TAG, "pinned download -- " + this.ID + " Pinned downloading finished in run() - DownloadNextFile() == false");
				}
			}
		}
		
		
		/**
		 * Returns true only when a download was started; each guard that refuses (interrupted, no
		 * connection, not logged in, network not allowed) leaves the queue untouched, so the files
		 * wait for the next pass.
		 */
		private boolean DownloadNextFile() {
			Log.i(TAG, "pinned download -- " + this.ID + " Download next file");
			boolean started = false;
			
			if(isInterrupted) {
				Log.i(TAG, this.ID + " " +  "Download interrupted");
			}
			else if(!model.isConnection() ) {
				Log.w(TAG, "pinned download -- " +this.ID + "no conection ");
				
			}
			else if(!model.isLoggined() ) {
				Log.w(TAG, "pinned download -- " +this.ID + "not logined ");
				
			}
			else if(!model.isConnectionEnabled()) {
				Log.w(TAG, "pinned download -- " +this.ID + "Forbiden network - use WIF");
				
			}
			else if(downloadQueue.size()>0 && !isInterrupted) {
				currentDownload = null;
				currentDownload = downloadQueue.get(0);
				
				// Joins the pinned root and the entry's "/"-prefixed local path without doubling
				// the slash, e.g. "/x/files" + "/Docs/a.txt" gives "/x/files/Docs/a.txt", and
				// "/x/" + "Docs/a.txt" for a root ending in "/".
				String localAbsolutePath = pinnedDir.getPath();
				if (localAbsolutePath.endsWith("/")) {
					localAbsolutePath += currentDownload.localPath.substring(1);
				} else {
					localAbsolutePath += currentDownload.localPath;
				}	
				
				Log.i(TAG, "pinned download -- STARTED DOWNLOAD " + this.ID + " " + currentDownload.path);
				
				task = model.DownloadFile(currentDownload.subAccount,
						currentDownload.box, currentDownload.path,
						currentDownload.version, localAbsolutePath, currentDownload.size,
						currentDownload.encryptionKey, model.getPinnedBrowserController() );
				// The sender marks the task as coming from this downloader, since FileDownloaded
				// ignores tasks without a sender; the key is the absolute destination path.
				task.setKey(localAbsolutePath);
				task.setSender(this);
				currentDownload.task = task;
				currentDownload.state = AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS;
				
				// Refreshes at the front of the handler queue so the list shows the file as in
				// progress right away.
				model.getHandler().postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						model.refreshPinnedList();	
					}
				});
				// Removed only after the task has started, so the queue holds just the files still
				// waiting; the listing finds the running file through currentDownload instead.
				downloadQueue.remove(currentDownload);
				started = true;
			}
			else {
				Log.i(TAG, this.ID + " " +  "no files");
			}
			return started;
		}

		@Override
		public void FolderUpdated(AOSTask task) {
			
		}

		@Override
		public void LinksObtained(AOSTask task) {
			
		}

		/**
		 * Handles every file-download completion the model reports with a non-null sender; it
		 * relies on currentDownload still being the file that just finished.
		 */
		@Override
		public void FileDownloaded(AOSTask task) {
			if(task != null && task.getSender() != null) {
				if(task.error() != null) {
					currentDownload.state = AOSPinnedFile.DOWNLOAD_STATUS_ERROR;
					Log.w(TAG, "pinned download -- DOWNLOAD ERROR" + this.ID + " file download error " + task.error().getType());
					// When the network is not allowed, the file goes back to the end of the queue
					// and the next one is tried; DownloadNextFile refuses for the same reason, so
					// the chain ends here.
					if(!model.isConnectionEnabled()) {
						Log.w(TAG, "pinned download -- " +ID + " Forbiden network - use WIF");
						downloadQueue.add(currentDownload);
						model.refreshPinnedList();
						
						currentDownload = null;
						if(!DownloadNextFile()) {
							isInProgress = false;
							Log.i(TAG, "pinned download -- " + ID + " Pinned downloading finished in FileDownloaded() in error" +
									" - DownloadNextFile() == false"  );
							if(restart){
								DownloadPinnedFiles(false);
							}
						}
					}
					else {
						// Any other error retries the whole pass after one second; this thread
						// first marks itself as not in progress so that call replaces it with a
						// new downloader, which rebuilds the queue from the database.
						model.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								DownloadPinnedFiles(false);
							}
						}, 1000);
						
						isInProgress = false;
						setRestart(true);
						
						downloadQueue.add(currentDownload);
						model.refreshPinnedList();
					}
				
				}
				else {
					Log.i(TAG, "pinned download -- " + this.ID + " file downloaded");
					
					StorageFileFeederTask task1 = (StorageFileFeederTask) task;
					File destFile = new File(task.getDestination());
					Log.i(TAG, this.ID + " " + destFile.getName());
					
					String pinPath = pinnedDir.getPath();
					// Recovers the row's local folder from the destination, e.g. parent
					// "/x/files/Docs" minus "/x/files" gives "/Docs", plus "/" gives "/Docs/",
					// which with the file name finds the row.
					String localPath = destFile.getParent().replaceFirst(pinPath, "") + "/";	
					
					Log.w(TAG, "FILE UPDATE - update 2waySyncDB " + currentDownload.box + currentDownload.path);
					
					dbFeeder.setStatus(preferences.getString("Login", ""), localPath, destFile.getName(), "present");
					// The current version is set to the version just downloaded, which makes the
					// row match the server version.
					dbFeeder.setCurrentVersion(preferences.getString("Login", ""), currentDownload.subAccount, currentDownload.box, currentDownload.path, currentDownload.version);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					try {
						// The version string is parsed with the same timestamp pattern to fill the
						// modified column; a version that does not parse only prints the error.
						dbFeeder.setModified(preferences.getString("Login", ""), currentDownload.subAccount, currentDownload.box, currentDownload.path, df.parse(currentDownload.version) );
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Tells the model where the downloaded copy lives and its time and size, as
					// the copy branches in Pin do through setLocalPath.
					model.onFileOpen(currentDownload.subAccount, currentDownload.box, currentDownload.path, currentDownload.version, destFile.getAbsolutePath(), new Date( destFile.lastModified() ), destFile.length() );
					model.refreshPinnedList();
					
					// Starts the next queued file; when none can start, the pass ends and a
					// pending restart begins a fresh one.
					if(!DownloadNextFile()) {
						isInProgress = false;
						Log.i(TAG, "pinned download -- " + this.ID + " Pinned downloading finished  in FileDownloaded() in error - DownloadNextFile() == false");
						if(restart) {
							DownloadPinnedFiles(false);	//start downloading if new file added
						}
					}
				}
			}
		}

		@Override
		public void ImageDownloaded(AOSTask task) {
			
		}

		@Override
		public void SearchUpdated(AOSTask task) {
			
		}
	}
//////////////////////////////////////////BLOK DOWNLOADER/////////////////////////////////////////////////	

	public void DownloadPinnedFiles(boolean interrupt) {
	    Log.i(TAG, "DownloadPinnedFiles()");
		
		Log.i(TAG, "pinned download - DownloadPinnedFiles interrupt " + interrupt + "isStarted " + downloader.IsInProgress() );
		Log.w(TAG, downloader.ID + "isStarted " + downloader.IsInProgress() ); 
		if(!model.isConnection() ) {
			Log.w(TAG, "pinned download - " +downloader.ID + "no conection ");
			
		}
		else if(!model.isLoggined() ) {
			Log.w(TAG, "pinned download - " +downloader.ID + "not logined ");
			
		}
		else if(!model.isConnectionEnabled()) {
			Log.w(TAG, "pinned download - " +downloader.ID + "Forbiden network - use WIF");
			
		}
		else if(!downloader.IsInProgress()) {
			// Unregisters the old thread first so its FileDownloaded no longer fires for downloads
			// started by the new one.
			model.removeFolderListener(downloader);
			downloader = new PinnedFilesDownloader();
			Log.i(TAG, "pinned download - " + downloader.ID + " start");
			downloader.start();
			
		}
		else if(interrupt){
			// The interrupted thread can still be finishing its current callback while the new one
			// starts; it just starts no further downloads.
			downloader.Interrupt();
			Log.i(TAG, "pinned download - " + downloader.ID + " interrupt");
			
			model.removeFolderListener(downloader);
			downloader = new PinnedFilesDownloader();
			Log.i(TAG, "pinned download - " + downloader.ID + " start");
			downloader.start();
		}
		else {
			Log.i(TAG, "pinned download - " + downloader.ID + " set restart");
			downloader.setRestart(true);
		}
	}
	
	/**
	 * Stops only a running downloader; queued files stay in the database and are fetched by the
	 * next DownloadPinnedFiles.
	 */
	public void stopDownloadingPinnedFiles() {
		if(downloader.IsInProgress()) {
			downloader.Interrupt();
		}
	}
	
	/**
	 * One queued download: path is the full remote path, localPath is relative to the pinned root
	 * and starts with "/", and task and state are set once the download starts or fails.
	 */
	public static class PinnedDownload {
		private final String subAccount;
		private final String box;
		private final String path;
		private final String version;
		private final String localPath;
		private final String encryptionKey;
		private final long size;
		
		private AOSTask task;
		private int state = AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED;
		
		public PinnedDownload(String _subAccount,String _box,String _path,String _version,String _localPath, long _size, String _encKey) {
			subAccount = _subAccount;
			box = _box;
			path = _path;
			version = _version;
			localPath = _localPath;
			encryptionKey = _encKey;
			size = _size;
		}
	}
	
//////////////////////////////////////////BLOK UPDATE CHECKER/////////////////////////////////////////////////
	
	private class UpdateChecker extends Thread implements AOSUpdateListener, AOSFolderListener{
		/**
		 * Starts at zero; FolderUpdated decrements it, and both callbacks treat zero as the point
		 * where the check is complete.
		 */
		private int numberOfUpdatedFolders = 0;
		
		private boolean isInterrupted = false;
		private boolean restart = false;
		private boolean isInProgress = false;
		
		private AOSTask task = null;
		
		public void Interrupt(){
			if(task != null) {
				task.abort();
			}
			isInterrupted = true;
		}
		
		public void setRestart( boolean _restart){
			restart = _restart;
		}
		
		public boolean IsInProgress(){
			return isInProgress;
		}
		
		
		@Override
		public void run() {
			Log.i(TAG, "Check updates started");
			isInProgress = true;
 
			// AllPinnedList covers folders as well as files, so getCheckUpdatesJSON can report
			// both kinds.
			AOSFolder folder = (AOSFolder) dbFeeder.AllPinnedList(preferences.getString("Login", ""));
			// Nothing pinned means nothing to check, so the check ends at once and any requested
			// restart is dropped.
			if(folder.subitems.size() == 0) {
				Log.i(TAG, "Check updates canceled no items");
				restart = false; 
				isInProgress = false;
			}
			else{
				String json = getCheckUpdatesJSON(folder.subitems);
				model.addUpdateListener(this);
				// The sender marks the task as this checker's, since Updated finishes early for
				// tasks without one.
				task = model.CheckUpdates(json); 
				task.setSender(this);
			}
		}
		
		/**
		 * Ends the check and, if another was requested meanwhile, starts it with interrupt=true so
		 * a fresh UpdateChecker replaces this one.
		 */
		private void finish() {
			isInProgress = false;
			if(restart){
				restart = false;
				CheckUpdates(true);
			}
		}

		/**
		 * A null task, an error or a missing sender each just end the check.
		 */
		@Override
		public void Updated(AOSTask task) {
			if(task == null){
				finish();
			}
			else if(task.error() != null) {
				finish();
			}
			else if(task.getSender() == null) {
				finish();
			}
			else {
				AOSUpdatesHolder update = (AOSUpdatesHolder) task.dataObject();
				
				if(update != null) {
					Log.i("Update","ITEMS");
					
					if(update.items.size() == 0) {
						finish();
					}
					
					for (UpdatesItem item : update.items) {
						Log.i("modified ", String.format("%s %s %s",item.getBox(), item.getPath(),item.getVersion() ));
						// Server paths have no leading "/", so one is added to match the row key;
						// each changed file is written to its row, then the list is refreshed and
						// the downloader is started or told to restart.
						if(item.getType() == UpdatesItem.FILE) {
							dbFeeder.setFileProperties(preferences.getString("Login", ""), item.getSubAccount(), item.getBox(), "/" + item.getPath(), item);
							model.refreshPinnedList();
							DownloadPinnedFiles(false);
						}
						
						// Checked once per reported item, so with the counter at zero finish runs
						// for each of them.
						if(numberOfUpdatedFolders == 0) {
							finish();
						}
					}
				}
				else {
					Log.i("Update","no Update object");
					finish();
				}
			}
		}

		/**
		 * Handles a folder listing that carries a sender: decrements the pending-folder counter
		 * and, on success, pins every server file in the folder that has no row yet, then stores
		 * the folder's server version.
		 */
		@Override
		public void FolderUpdated(AOSTask task) {
			if(task != null && task.getSender() != null) {
				numberOfUpdatedFolders--;
				if(task.error() == null) {
					try {
						AOSFolder serverFolder = (AOSFolder) task.dataObject();
						
						// The folder's local name and key are read from its own row, keyed by "/"
						// plus the server path.
						String localName = dbFeeder.getLocalName(preferences.getString("Login", ""), serverFolder.getSubAccount(), serverFolder.getBox(), "/" + serverFolder.getPath());
						String encKey = dbFeeder.getEncryptionKey(preferences.getString("Login", ""), serverFolder.getSubAccount(), serverFolder.getBox(), "/" + serverFolder.getPath()); 
						
						AOSFolder folder = (AOSFolder) dbFeeder.FolderList(preferences.getString("Login", ""), "/" + localName + "/");	
						
						for (int i=0; i< serverFolder.subitems.size(); i++) {
							AOSFilesystemObject item = serverFolder.subitems.get(i);
							
							if(item instanceof AOSRegularFile){
								// The row key of a child file is "/" + folder path + "/" + name,
								// e.g. "/Docs/a.txt" for folder "Docs".
								boolean contains = dbFeeder.contains(preferences.getString("Login", ""), serverFolder.getSubAccount(),  serverFolder.getBox(),  "/" + serverFolder.getPath() + "/" +item.getName() );
								
								if(!contains) Pin(item, serverFolder.getSubAccount(), serverFolder.getBox(), "/"+ serverFolder.getPath() + "/", encKey, "/"+ localName +"/");
							}
						}
							// Stores the server folder version on the folder row so the next
							// check-updates request sends it.
							dbFeeder.setVersion(preferences.getString("Login", ""), serverFolder.getSubAccount(), serverFolder.getBox(), "/" + serverFolder.getPath(), serverFolder.getVersion());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The last outstanding folder ends the check, starting a requested restart.
					if(numberOfUpdatedFolders == 0) {
						isInProgress = false;
						if(restart){
							CheckUpdates(true);
						}
					}
				}
			}
		}

		@Override
		public void LinksObtained(AOSTask task) {
		}

		@Override
		public void FileDownloaded(AOSTask task) {
		}

		@Override
		public void ImageDownloaded(AOSTask task) {
		}

		@Override
		public void SearchUpdated(AOSTask task) {
		}
	}
	

	/**
	 * Same decision pattern as DownloadPinnedFiles: a disallowed network, no connection or no
	 * login do nothing; an idle checker is replaced and started; a busy one is interrupted and
	 * replaced when interrupt is true, and otherwise marked to restart.
	 */
	public void CheckUpdates(boolean interrupt) {
	    Log.i(TAG, "CheckUpdates(" + interrupt + ")");
		
		if(!model.isConnectionEnabled()) {
			Log.w(TAG, "Forbiden network - use WIF");
			
		}
		else if(!model.isConnection() || !model.isLoggined()) {
			return; //если нет соединени€ то не обновл€ем	
		}
		else if(!updater.IsInProgress()) {		
			Log.i(TAG, "start");
			updater = new UpdateChecker();
			updater.start();
		}
		else if(interrupt){
			updater.Interrupt();
			Log.i(TAG, "start");
			updater = new UpdateChecker();
			updater.start();
		}
		else {
			Log.i(TAG, "set restart");
			updater.setRestart(true);
		}
	}
//////////////////////////////////////////BLOK UPDATE CHECKER/////////////////////////////////////////////////	
	
//////////////////////////////////////////UTIL/////////////////////////////////////////////////
	public void ClearUnpinned(){
		DeleteUnpinnedFiles(pinnedDir);
	}
	
    /**
     * Walks only the direct children of the given directory: a file is deleted when no file row
     * matches it, and a folder is emptied and deleted when no folder row matches it, while files
     * inside kept folders are not checked.
     */
    private void DeleteUnpinnedFiles(File dir) { 
		File[] fileList = dir.listFiles();
	    // listFiles returns null when the path is not a directory or cannot be read; a missing
	    // root is then recreated.
	    if (fileList == null) {
	    	Log.e(TAG, "fileList == null");
	    	
	    	if (!dir.exists()) {
	    		Log.w(TAG, dir.getAbsolutePath() + " not exists but created = " + dir.mkdirs());	
			}
	    }
	    else for (int i = 0; i < fileList.length; i++) {
	        try{
	            if (fileList[i].isFile()) {
		            long size = fileList[i].length();		           
		            // For children of the pinned root the parent minus the root is "", so the
		            // local path becomes "/", matching how top-level rows are stored.
		            String local_path = fileList[i].getParent().replace(pinnedDir.getAbsolutePath(), "");
		            local_path += "/";
		            if(!dbFeeder.containsFile(local_path, fileList[i].getName() ) ) {
		            	if(fileList[i].delete()){
		            		Log.i("file delete", fileList[i].getPath() + " " + size);
		            	}
		            	else {
		            		Log.e("cannot delete file", fileList[i].getPath() + " " + size);
		            	}
		            }
		        }
		        else {
		        	String local_path = fileList[i].getParent().replace(pinnedDir.getAbsolutePath(), "");
		        	local_path += "/";
		        	if(!dbFeeder.containsFolder(local_path, fileList[i].getName() )) {
		        		// File.delete fails on a non-empty directory, so the contents are cleared
		        		// first.
		        		FileUtilities.clearDir(fileList[i]);
		        		if(fileList[i].delete()) Log.i("folder delete", fileList[i].getPath());
		        		else Log.e("cannot delete folder", fileList[i].getPath());
		        	}
		        }
	        }
	        catch (Exception e) {
				e.printStackTrace();
			}     
	    }
	}
	
    
////////////////////////////EMULATION METHODS///////////////////////////////////////////////////
	
 	public AOSTask FolderList(String path) {
 		Log.w(TAG, "Pinned folder list start");
		
		LocalTask task = new LocalTask();
		task.setPath(path);
		task.setKind("folderlist");
		FolderListExecutor executor = new FolderListExecutor(task);
		
		task.setTaskListener(this);
		new Thread(executor).start();
		Log.w(TAG, "Pinned folder list finish");
		return task;
	}
 	
 	private class FolderListExecutor implements Runnable {
 		private final LocalTask task;
 		
 		public FolderListExecutor(LocalTask _task) {
 			task = _task;
 		}
 		
 		@Override
 		public void run() {
 	 		// Runs on the worker thread, so lastFolderList is written from here.
 	 		lastFolderList = (AOSFolder) dbFeeder
 	 				.FolderList(preferences.getString("Login", ""),task.getPath());
 	 		
 	 		task.setDataObject(lastFolderList);
 	 		
 			// mark files as absent if their local copy is missing
 		 	for (AOSFilesystemObject item : ((AOSFolder)task.dataObject()).subitems ) {
 		 		if(!(item instanceof AOSPinnedFile)) continue;
 		 		AOSPinnedFile file = (AOSPinnedFile)item;
 		 		
 		 		if("present".equals(file.getStatus())) {
 		 	 		// Checked through the pinned browser controller, so the item's own local path
 		 	 		// and name locate the file.
 		 	 		if(!isExist( model.getPinnedBrowserController(), item ) ) {
 		 	 			file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED);
 		 	 			dbFeeder.setStatus(preferences.getString("Login", ""), file.getLocalPath() , file.getLocalName(), "absent");
 		 			   file.setStatus("absent");
 		 	 		}
 		 		}
 		 	}
 		 	
 		 	// Adds download state from memory: the file being downloaded is marked in progress and
 		 	// linked to its task, and a queued file is flagged only when its last attempt failed.
 		 	for (AOSFilesystemObject item : lastFolderList.subitems) {
				if(!(item instanceof AOSPinnedFile)) continue;
				AOSPinnedFile file = (AOSPinnedFile)item;
				
				if(currentDownload != null 
						&& currentDownload.localPath.equals(file.getLocalPath() + file.getLocalName()) ) {
					//отметка текущей закачки
					file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_IN_PROGRESS);
					try {
						file.setTask(currentDownload.task);
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				else {
					for (PinnedDownload download : downloadQueue) {
						//отметка файлов в очереди закачки
						if(download.localPath.equals(file.getLocalPath() + file.getLocalName() )) {
							if(download.state == AOSPinnedFile.DOWNLOAD_STATUS_ERROR) {
								file.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_ERROR);
							}
							break;
						}
					}
				}
			}
 		 	
 		 	
 		 	// Completion is posted to the handler so taskListener is always called on the
 		 	// handler's thread, never on this worker.
 		 	handler.post(new Runnable() {
 				public void run() {
 					AOSFolder folder = (AOSFolder) task.dataObject();
 					Log.i(TAG, "folder.subitems.size() = " + folder.subitems.size());
 					taskCompleted(task);
 				}
 			});
 		}
 	}
 	
 	/**
 	 * Synchronous form of FolderList: returns the database listing directly, without the status
 	 * checks or download marks.
 	 */
 	public AOSObject PinnedFolderList(String path) {
 		return dbFeeder.FolderList(preferences.getString("Login", ""),path);
 	}
 	
 	/**
 	 * Downloads nothing: builds a task whose destination is the pinned copy, e.g. root + "/Docs/"
 	 * + "a.txt", and completes it through the handler, so it assumes the file is already on disk.
 	 */
 	public AOSTask DownloadFileDirectly(AOSPinnedFile file) {
		String localPath = pinnedDir.getPath();
		localPath += file.getLocalPath() + file.getLocalName();
		
		StorageFileFeederTask sfft = new StorageFileFeederTask();
		sfft.setDestination(localPath);
		sfft.setKey(localPath);
		sfft.setKind("downloadfile");
		AOSTask task = sfft;
		new Thread( new DownloadFileExecutor(task) ).start();
		return task;
	}

	/**
	 * A row marked "present" is served from the pinned copy through a local task; otherwise the
	 * model downloads into the pinned path. The null sender and controller keep this download out
	 * of PinnedFilesDownloader.FileDownloaded, which needs a sender, so the row's status is not
	 * changed by this call.
	 */
	public AOSTask DownloadFile(AOSFilesystemObject _item,String encKey) {
		
		String subAccount;
		String box;
		String path;
		String name;
		String version;
		String localPath;
		String localName;
		long size;
		
		if (_item instanceof AOSPinnedFile) {
			AOSPinnedFile file = (AOSPinnedFile) _item;
			subAccount = file.getSubAccount();
			box = file.getBox();	
			path = file.getPath();
			name = file.getName();
			version = file.getVersion();
			localPath = file.getLocalPath();
			localName = file.getLocalName();
			size = file.getSize();
		}
		else {
			FileBrowserController fbController = model.getCurrentFileBrowserController();
			subAccount = model.getCurrentSubAccountName();
			box = fbController.getCurrentBox();
			path = fbController.getCurrentPath();
			name = _item.getName();
			
			// A version of one character or less counts as missing, and the row's version is used
			// instead.
			if(_item.getVersion().length() > 1) version = _item.getVersion();
			else version = dbFeeder.getVersion(preferences.getString("Login", ""),
					subAccount, box, path + name);
			
			localPath = dbFeeder.getLocalPath(preferences.getString("Login", ""),
					subAccount, box, path + name);
			localName = dbFeeder.getLocalName(preferences.getString("Login", ""),
					subAccount, box, path + name);
			
			// Precondition: an item that is not an AOSPinnedFile must be an AOSRegularFile,
			// otherwise this cast throws ClassCastException.
			size = ((AOSRegularFile) _item).getSize();
		}
		
		String status = dbFeeder.getStatus(preferences.getString("Login", ""),subAccount , box, path + name);
		
		// Joins path and name into the remote key and local path and name into the relative
		// destination, the same way the downloader builds its entries.
		PinnedDownload currentDownload = new PinnedDownload(subAccount, box,path + name,version, localPath + localName, size, encKey );
		String localAbsolutePath = pinnedDir.getPath();
		if (localAbsolutePath.endsWith("/")) {
			localAbsolutePath += currentDownload.localPath.substring(1);
		} else {
			localAbsolutePath += currentDownload.localPath;
		}
		
		AOSTask task = null;
		if (status.equals("present") ){
			
			StorageFileFeederTask sfft = new StorageFileFeederTask();
			sfft.setDestination(localAbsolutePath);
			sfft.setKey(localAbsolutePath);
			sfft.setKind("downloadfile");
			task = sfft;
			new Thread( new DownloadFileExecutor(task) ).start();	
		}
		else {
			task = model.DownloadFile(currentDownload.subAccount,
					currentDownload.box, currentDownload.path,
					currentDownload.version, localAbsolutePath, currentDownload.size,
					currentDownload.encryptionKey, null );
			task.setKey(localAbsolutePath);
			task.setSender(null);
		}
		return task;
	}
	
	/**
	 * Resolves the item's account, box, full path and version the same way DownloadFile does and
	 * asks the model for a running download of exactly that version; a different version is not
	 * matched.
	 */
	public AOSTask getActiveDownloadingTaskForFile(AOSFilesystemObject _item) {
		String subAccount;
		String box;
		String path;
		String name;
		String version;
		
		if (_item instanceof AOSPinnedFile) {
			AOSPinnedFile file = (AOSPinnedFile) _item;
			subAccount = file.getSubAccount();
			box = file.getBox();	
			path = file.getPath();
			name = file.getName();
			version = file.getVersion();
			file.getLocalPath();
			file.getLocalName();
			file.getSize();
		}
		else {
			FileBrowserController fbController = model.getCurrentFileBrowserController();
			subAccount = model.getCurrentSubAccountName();
			box = fbController.getCurrentBox();
			path = fbController.getCurrentPath();
			name = _item.getName();
			
			if(_item.getVersion().length() > 1) version = _item.getVersion();
			else version = dbFeeder.getVersion(preferences.getString("Login", ""),
					subAccount, box, path + name);
			
			dbFeeder.getLocalPath(preferences.getString("Login", ""),
					subAccount, box, path + name);
			dbFeeder.getLocalName(preferences.getString("Login", ""),
					subAccount, box, path + name);
			
			((AOSRegularFile) _item).getSize();
		}
		
		dbFeeder.getStatus(preferences.getString("Login", ""),subAccount , box, path + name);
		
		return model.getActiveDownloadingTaskForFile(subAccount, box, path + name , version);
	}
	
 	/**
 	 * Only posts completion on the handler's thread; the destination is the existing pinned copy,
 	 * so there is nothing to transfer.
 	 */
 	private class DownloadFileExecutor implements Runnable {
 		private final AOSTask task;
 		
 		public DownloadFileExecutor(AOSTask _task) {
 			task = _task;
 		}
 		
 		@Override
 		public void run() {
 			handler.post(new Runnable() {
				public void run() {
					taskCompleted(task);
				}
			});
 		}
 	}
 	
 	//////////////////////////////////////////BLOK FOLDER PINNER/////////////////////////////////////////////////
	private class FolderPinner extends Thread implements AOSFolderListener {
		private boolean isInterrupted = false;
		private String subAccount = null;
		private String box = null;
		private String boxDisplayName = null;
		private String path = null;
		private String encKey = null;
		
		private String localPath = null;
		private String localName = null;
		
		public FolderPinner(String _subAccount,String _box,String _boxDisplayName,String _path,
				String _encKey,String _localPath,String _localName) {
			subAccount = _subAccount;
			box = _box;
			boxDisplayName = _boxDisplayName;
			path = _path;
			encKey = _encKey;
			localPath = _localPath;
			localName = _localName;
		}
		
		public void Interrupt(){
			isInterrupted = true;
		}
		
		@Override
		public void run() {
			model.addFolderListener(this);
		}

		@Override
		public void FolderUpdated(AOSTask task) {
			if(task != null && task.getSender() != null) {
				if(task.error() == null) {
					try {
						AOSFolder folder = (AOSFolder) task.dataObject();
						for (int i=0; i< folder.subitems.size(); i++) {
							AOSFilesystemObject item = folder.subitems.get(i);
							
							// Each file goes through the full Pin path, so it gets a unique local
							// name, a row and a download if no local copy exists.
							if(item instanceof AOSRegularFile) Pin(item, subAccount, box, boxDisplayName, path, encKey, localPath);
						}
						
						// Marks the folder's row present, looking it up by local path "/" and its
						// local name, which matches a folder pinned at the root.
						dbFeeder.setStatus(preferences.getString("Login", ""), "/", localName, "present");
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void LinksObtained(AOSTask task) {
			
		}

		@Override
		public void FileDownloaded(AOSTask task) {
			
		}

		@Override
		public void ImageDownloaded(AOSTask task) {
			
		}

		@Override
		public void SearchUpdated(AOSTask task) {
			
		}
		
	}
	//////////////////////////////////////////BLOK FOLDER PINNER/////////////////////////////////////////////////
	
//////////////////////////Emulation methods END/////////////////////////////////////////////////
 	
 	public void clearPinnedFiles() {
 		System.gc();
 		FileUtilities.clearDir(pinnedDir);	
		dbFeeder.clear();
	}
	
 	public void closeDB() {
		dbFeeder.close();
	}
	
	public void setTaskListener(AOSTaskListener _taskListener) {
		taskListener = _taskListener;
	}
	
	public AOSTaskListener getTaskListener() {
		return taskListener;
	}
	
	/**
	 * Results are dropped when no listener is set.
	 */
	@Override
	public void taskCompleted(final AOSTask t) {
		if(taskListener != null) taskListener.taskCompleted(t);
	}
	
	/**
	 * Builds {"folders":[...],"files":[...]}, each entry with subAccount, box, path without the
	 * leading "/", version and encKey, e.g. path "/Docs/" and name "a.txt" give "Docs/a.txt"; an
	 * empty version is sent as one fixed timestamp string.
	 */
	private String getCheckUpdatesJSON(List<AOSFilesystemObject> items) {
    	JSONObject json = new JSONObject();
    	
    	JSONArray folders = new JSONArray();
    	JSONArray files = new JSONArray();
    	
    	for (AOSFilesystemObject item : items) {
    		if (item instanceof AOSPinnedFile) {
    			AOSPinnedFile file = (AOSPinnedFile) item;
    			JSONObject object = new JSONObject();
    			try { 					
					String path = file.getPath();
					object.put("subAccount", file.getSubAccount() );
					object.put("box", file.getBox() ) ;
					object.put("path", path.substring(1) + file.getName() );
					if(file.getVersion().equals("")) { 
						object.put("version", "2000-01-01T00:00:01Z");
					}
					else {
						object.put("version", file.getVersion() );
					}
					object.put("encKey", file.getEncryptionKey() );
    			} catch (JSONException e) {
					e.printStackTrace();
				}
    			
    			files.put(object);
			} 
    		else if (item instanceof AOSPinnedFolder) {
    			AOSPinnedFolder folder = (AOSPinnedFolder) item;
    			
    			JSONObject object = new JSONObject();
    			try {
					object.put("subAccount", folder.getSubAccount() );
					object.put("box", folder.getBox() ) ;
					object.put("path", folder.getPath().substring(1) + folder.getName() );
					if(folder.getVersion().equals("")) { 
						object.put("version", "2000-01-01T00:00:01Z");
					}
					else {
						object.put("version", folder.getVersion() );
					}
					object.put("encKey", folder.getEncryptionKey() );
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				folders.put(object);
    		}
		} 
   
    	try {
            json.put("folders", folders );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	
    	try {
            json.put("files", files );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    	String result = json.toString();
    	// Android's org.json writes "/" as "\/", so the escapes are undone and paths go out as
    	// plain slashes.
    	result = result.replace("\\/", "/");
    	// the request carries encryption keys, so only its size is logged
    	Log.i("CHECK UPDATES request", "files " + files.length() + ", folders " + folders.length());
		return result;
    }

	/**
	 * Absolute root of the pinned directory; Pin's log line appends relative local paths to it.
	 */
	public String getPinnedDir() {
		return pinnedDir.getAbsolutePath();
	}

}
