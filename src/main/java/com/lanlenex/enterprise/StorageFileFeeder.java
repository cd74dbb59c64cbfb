/*
 * Builds the storage service's file download, image download and upload tasks, serves downloads
 * from a disk cache when it can, and processes finished tasks. Download methods derive a cache
 * entry name from the request URL and version. On a hit they commit the entry and complete the
 * task without using the network; otherwise they start the task on the shared DownloadManager,
 * writing into the cache. As task owner, OnStatusChanged commits downloaded entries, copies files
 * out to their real destination and turns backup replies into resumable PUT uploads. It then marks
 * each finished task INVALID and notifies the listener.
 */
package com.lanlenex.enterprise;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageFileFeeder implements DownloadTaskOwner {
	
	public static final String TAG = "StorageFileFeeder";
	
	private DownloadManager DM = null;
	private Handler handler = null;
	private AOSTaskListener taskListener	= null;
	private CacheManager CM = null; 
	/**
	 * True when the cache lives under the app's cache dir. OnStatusChanged then uses the
	 * Context-based copy instead of a free-space check plus a plain file copy.
	 */
	private boolean isInternalStorage = false;
	
	// Pending backup uploads: PUT uri -> server temp file path
	private static Map<String, String> uploadTempPaths = new LinkedHashMap<String, String>();

	private static final String CACHE_DIRECTORY = "/cache/";
	private Context context;
	
	/**
	 * The Handler binds to the calling thread's Looper, so the cache-hit progress posts from
	 * DownloadFile run on that thread. The constructor must therefore run on a thread that has a
	 * Looper. _cacheSize goes to the CacheManager unchanged.
	 */
	public StorageFileFeeder(Context _context, long _cacheSize) {
		DM = DownloadManager.getInstance();
		context = _context;
		handler = new Handler();
		Log.i(StorageFileFeeder.TAG, "CACHE DIR DETECTION");
		String state = Environment.getExternalStorageState();
		Log.i(StorageFileFeeder.TAG, "ExternalStorageState = " + state);
		File tmpDir;
		// Only MEDIA_MOUNTED selects external storage. Read-only, removed or shared cards all fall
		// back to the internal cache dir.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Log.i(StorageFileFeeder.TAG, "SD mounted");	
			tmpDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.ralrorel.ralrorel.enterprise" + CACHE_DIRECTORY);
			isInternalStorage = false;
		} else {			
			Log.i(StorageFileFeeder.TAG, "SD not mounted");
			tmpDir = new File(_context.getCacheDir(), CACHE_DIRECTORY);
			isInternalStorage = true;		
		}
		Log.i("TMP dir", tmpDir.getAbsolutePath());
		if (!tmpDir.exists()) {			
			tmpDir.mkdirs();
		}
		CM = new CacheManager(tmpDir.getAbsolutePath(), _cacheSize);
		// Runs before any task is built, so no lookup happens before this call.
		CM.deleteIncompleted();
	}

	/**
	 * Shared task setup. A URISyntaxException is only printed, which leaves the task with a null
	 * URI. The kind string is what OnStatusChanged and OnProgressChanged branch on.
	 */
	private StorageFileFeederTask createTask(String _uri, HTTPMethods _method, String _destination, String _kind){
		StorageFileFeederTask task = new StorageFileFeederTask();
		URI uri = null;		
		try {
			uri = new URI(_uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}	
		task.setUri(uri);
		task.setOwner(this);
		task.setHttpMethod(_method);
		task.setDestinationType(DestinationTypes.FILE);
		task.setDestination(_destination);
		task.setKind(_kind);		
		return task;
	}
	
	/**
	 * A null encKey becomes "", so the query always carries encKey. URLEncoder turns spaces into
	 * "+", and the replace changes those to "%20". For example, "a b" becomes "a+b" and then
	 * "a%20b", while a literal "+" is already "%2B" and is left alone.
	 */
	private StorageFileFeederTask createDownloadTask(String subAccount, String boxUuid, String path, String version,String destination, String encKey) {		
		if (null == encKey)
		{
			encKey = "";
		}
		String command = String.format("%s%s?%s=%s&%s=%s", ApiHelper.getDownloadCommand(), ApiHelper.escape(String.format("/%s/%s%s", subAccount, boxUuid, path)),"encKey",URLEncoder.encode(encKey).replace("+", "%20"),"version",version);		
		return createTask(command, HTTPMethods.GET, destination, "downloadfile");		
	}
	
	/**
	 * _source is the local file to upload and startPosition is the byte count the server already
	 * holds. The Content-Range header is chosen from the local size: a size of 0, which
	 * File.length also gives for a missing file, sends "bytes 0-0/0". The reply body goes to
	 * memory because OnStatusChanged parses it.
	 */
	private StorageFileFeederTask createPutTask(URI _uri, String _source, String _tmpPath, long startPosition) {
		StorageFileFeederTask putTask = createTask(_uri.toString() + "?prop=true", HTTPMethods.PUT, _source, "putfile");
		putTask.addHeader("X-TempFileFullPath", _tmpPath);
		long size = 0;
		try {
			File file = new File(_source);
			if (file != null) {
				size = file.length();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
		if (size == 0) {
			// File have zero length. Send "Content-Range" header for "create empty file" operation  			
			Log.w(StorageFileFeeder.TAG, "File size is ZERO");			
		    putTask.addHeader("Content-Range", "bytes 0-0/0");			
		} else if (size == startPosition) {
			Log.i(StorageFileFeeder.TAG, "File already on server. File size is " + size);	
			putTask.addHeader("Content-Range", String.format("bytes %d-%d/%d", 0, size - 1, size));
			putTask.setBytesDownloaded(startPosition);
		} else if (size > 0) {
			Log.i(StorageFileFeeder.TAG, "File size is " + size);	
		    // Send "Content-Range" header for potentially continuable operation
			putTask.addHeader("Content-Range", String.format("bytes %d-%d/%d", startPosition, size - 1, size));
			putTask.setBytesDownloaded(startPosition);
		} else {
			Log.w(StorageFileFeeder.TAG, "File size is les than ZERO " + size);			
		    putTask.addHeader("Content-Range", "bytes 0-0/0");
		}
		putTask.setContentType("binary/octet-stream");
		putTask.setDestinationType(DestinationTypes.MEMORY);
		
		return putTask;
	}
	
	/**
	 * The query carries the width, height, scale, enlarge as "1" or "0", and rotate=true. The
	 * persistent flag later selects the cache entry name and the commit mode.
	 */
	private StorageFileFeederTask createDownloadImageTask(String _subAccount, String _box, String _path, int _width, int _height, String _scale, String _destination, boolean _persistent, boolean _enlarge) {
		String command = String.format("%s%s?%s=%s&%s=%s&%s=%s&%s=%s&rotate=true", ApiHelper.getDownloadImageCommand(), ApiHelper.escape(String.format("/%s/%s%s", _subAccount, _box, _path)), "w", String.valueOf(_width), "h", String.valueOf(_height), "scale", _scale, "enlarge", _enlarge ? "1" : "0");
		StorageFileFeederTask downloadImageTask = createTask(command, HTTPMethods.GET, _destination, "downloadimage");
		downloadImageTask.setPersistent(_persistent);
		return downloadImageTask;
	}
	
	// Version name for download image
	private StorageFileFeederTask createDownloadImageTask(String _subAccount, String _box, String _path, 
			int _width, int _height, String _scale, String _destination, String version, 
			boolean _persistent, boolean _enlarge, String encKey) {
		
		String command = String.format("%s%s?%s=%s&%s=%s&%s=%s&%s=%s&rotate=true&%s=%s", ApiHelper.getDownloadImageCommand(), 
				ApiHelper.escape(String.format("/%s/%s%s", _subAccount, _box, _path)), "w", String.valueOf(_width), "h", 
				String.valueOf(_height), "scale", _scale, "enlarge", _enlarge ? "1" : "0",
				"version",version);
		// Unlike createDownloadTask, encKey is added only when it is non-empty, and version is
		// always sent.
		if ((null != encKey) && (encKey.length() > 0))
		{
			command+= String.format("&%s=%s", "encKey",URLEncoder.encode(encKey).replace("+", "%20"));
		}
		StorageFileFeederTask downloadImageTask = createTask(command, HTTPMethods.GET, _destination, "downloadimage");
		downloadImageTask.setPersistent(_persistent);
		return downloadImageTask;
	}
	
	/**
	 * destination is stored as the real destination. The cache name comes from the full request
	 * URL, which already holds version and encKey, and the entry is always looked up as
	 * non-persistent.
	 */
	public AOSTask DownloadFile(String subAccount, String boxUuid, String path, String version, String destination, long size, String encKey, AOSProgressListener progressListener) {		
		CacheEntryStatus es = null;		
		String cname = null;
		File file = new File(path);
		StorageFileFeederTask downloadTask = createDownloadTask(subAccount, boxUuid, path, version, destination, encKey);
		//Save real copy path for copy cache file to this path after download
		downloadTask.setRealDestination(destination);
		downloadTask.setProgressListener(progressListener);
		try {
			cname = CM.nameForEntry(downloadTask.getUri().toURL(), version, "root", false);
			es = CM.GetCacheEntryStatus(cname);
			Log.i("MD5", cname + " " + es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Cache hit: the task points at the committed cache file and its byte counts are set to
		// size, so progress reads as complete. The progress callback is posted through the
		// handler, so it fires after this method has returned the task.
		if (es == CacheEntryStatus.PRESENT) {
			String s = CM.CommitCacheEntry(cname, false, true);
			File f = new File(CM.getDirectory(), s);
			downloadTask.setDestination(f.getAbsolutePath());
			downloadTask.setFileSize(size);
			downloadTask.setBytesDownloaded(size);
			
            // Carries the task into the posted Runnable, because the callback needs to know which
            // task to report.
            class UpdateProgressRunnable implements Runnable {
              public DownloadTask task = null;
              
              public UpdateProgressRunnable setTask(DownloadTask _task) {
                task = _task;
                return this;
              };
              
              public void run() {
              	OnProgressChanged(task);				
              }
            }	

			getHandler().post(new UpdateProgressRunnable().setTask(downloadTask));
			downloadTask.setStatus(DownloadTaskStatus.COMPLITED);
		}
		// Any other status, including null when the URL could not be built, downloads into the
		// cache file named cname. Completion then goes through OnStatusChanged. Exceptions from
		// starting the task are only printed, and the task is returned anyway.
		if (es != CacheEntryStatus.PRESENT) {	
			try {
				File f = new File(CM.getDirectory(), cname);
				downloadTask.setDestination(f.getAbsolutePath());
				downloadTask.setFileSize(size);
				DM.startTask(downloadTask);
			} 
			catch (Exception ex) {
				ex.printStackTrace();				
			}	
		}
		return downloadTask;
	}
	
	// Get file from cache
	public String getFileFromCache(String subAccount, String boxUuid, String path, String version, String destination, long size, String encKey)
	{
		// Uses the same key derivation as DownloadFile, so a file downloaded there is found here.
		// Returns the committed cache path, or null on a miss, and never starts a download.
		String pathToFile = null;
		CacheEntryStatus es = null;		
		String cname = null;
		
		StorageFileFeederTask downloadTask = createDownloadTask(subAccount, boxUuid, path, version, destination, encKey);
		//Save real copy path for copy cache file to this path after download
		downloadTask.setRealDestination(destination);
		try {
			cname = CM.nameForEntry(downloadTask.getUri().toURL(), version, "root", false);
			es = CM.GetCacheEntryStatus(cname);
			Log.i("MD5", cname + " " + es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (es == CacheEntryStatus.PRESENT) {
			String s = CM.CommitCacheEntry(cname, false, false);
			File f = new File(CM.getDirectory(), s);		
			pathToFile = f.getAbsolutePath();
		}
		return pathToFile;
	}
	
	/**
	 * Looks up two entry names that differ only in the persistent flag. The order is: its own
	 * entry, then the entry with the other flag, then a download only when its own status is
	 * ABSENT. Any other status leaves the task unstarted. The "/sdcard/" destination is replaced
	 * before use in every branch that sets one.
	 */
	public AOSTask DownloadImage(String _subAccount, String _box, String _path, int _width, int _height, String _scale, String _version, boolean _persistent, boolean enlarge, String encKey) {
		CacheEntryStatus es = null, inverted_es = null;		
		String cname = null, inverted_cname = null;
		File file = new File(_path);
		StorageFileFeederTask downloadImageTask = createDownloadImageTask(_subAccount, _box, _path, _width, _height, _scale, "/sdcard/" + file.getName(), _version, _persistent, enlarge, encKey);
		try {
			cname = CM.nameForEntry(downloadImageTask.getUri().toURL(), _version, "root", _persistent);
			inverted_cname = CM.nameForEntry(downloadImageTask.getUri().toURL(), _version, "root", (!_persistent));
			es = CM.GetCacheEntryStatus(cname);
			inverted_es = CM.GetCacheEntryStatus(inverted_cname);
			Log.i("MD5", cname + " " + es.toString());
			Log.i("MD5 inverted", inverted_cname + " " + inverted_es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (es == CacheEntryStatus.PRESENT) {
			String s = CM.CommitCacheEntry(cname, _persistent, true);
			File f = new File(CM.getDirectory(), s);
			downloadImageTask.setDestination(f.getAbsolutePath());
			downloadImageTask.setStatus(DownloadTaskStatus.COMPLITED);
		} else if (inverted_es == CacheEntryStatus.PRESENT) {
			String s = CM.CommitCacheEntry(cname, _persistent, true);
			File f = new File(CM.getDirectory(), s);
			String s_inv = CM.CommitCacheEntry(inverted_cname, (!_persistent), true);
			File f2 = new File(CM.getDirectory(), s_inv);
			try {
				FileUtilities.copyFile(f2, f);
			} catch (IOException e) {
				e.printStackTrace();
				downloadImageTask.setError(AOSError.aosSystemError(e));
			}			
			downloadImageTask.setDestination(f.getAbsolutePath());
			downloadImageTask.setStatus(DownloadTaskStatus.COMPLITED);
		} else if (es == CacheEntryStatus.ABSENT) {
			try {
				File f = new File(CM.getDirectory(), cname);
				downloadImageTask.setDestination(f.getAbsolutePath());
				DM.startTask(downloadImageTask);
			} 
			catch (Exception ex) {
				ex.printStackTrace();				
			}	
		}
		return downloadImageTask;		
	}
		

	/**
	 * Only the entry for _persistent counts. An entry stored under the other flag gives null here,
	 * even though DownloadImage would reuse it.
	 */
	public String getFileFromCache(String _subAccount, String _box, String _path, int _width, int _height, String _scale, String _version, boolean _persistent, boolean _enlarge, String encKey) {
		String path = null; 
		CacheEntryStatus es = null;		
		String cname = null;
		File file = new File(_path);
		StorageFileFeederTask task = createDownloadImageTask(_subAccount, _box, _path, _width, _height, _scale, "/sdcard/" + file.getName(), _version, _persistent, _enlarge, encKey);
		try {
			URL url = task.getUri().toURL();
			cname = CM.nameForEntry(url, _version, "root", _persistent);
			String inverted_cname = CM.nameForEntry(url, _version, "root", (!_persistent));
			es = CM.GetCacheEntryStatus(cname);
			CacheEntryStatus inverted_es = CM.GetCacheEntryStatus(inverted_cname);
			Log.i("MD5", cname + " " + es.toString());
			Log.i("MD5 inverted", inverted_cname + " " + inverted_es.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (es == CacheEntryStatus.PRESENT) {
			String s = CM.CommitCacheEntry(cname, _persistent, false);
			File f = new File(CM.getDirectory(), s);			
			path = f.getAbsolutePath();
		}
		return path;
	}
	
	public void OnStatusChanged(DownloadTask _task) {
		Log.i("StatusChanged", _task.getUri().getPath() + " " + _task.getStatus().toString());
		DownloadTaskStatus status = _task.getStatus();
		// Only COMPLITED and FAILURE are processed and other statuses are ignored. A FAILURE skips
		// all result handling but still becomes INVALID and reaches the listener.
		if (status == DownloadTaskStatus.COMPLITED || status == DownloadTaskStatus.FAILURE) {
			if (status == DownloadTaskStatus.COMPLITED) {
				StorageFileFeederTask sfft = (StorageFileFeederTask)_task;
				if (sfft.kind().equals("downloadfile") || sfft.kind().equals("downloadimage")) {
					// The cache entry is committed by the file name of the download's destination.
					// The destination is then reset to the path of the name that commit returns.
					String s = CM.CommitCacheEntry(new File(_task.getDestination()).getName(), sfft.isPersistent(), true);
					File f = new File(CM.getDirectory(), s);
					_task.setDestination(f.getAbsolutePath());
					if (sfft.kind().equals("downloadfile")) {
						// The file is copied only when the real destination differs from the cache
						// path. Missing parent directories are created first.
						if (!sfft.getDestination().equals(sfft.getRealDestination())) {
							// Copy to native SD card folder
							File file = new File(sfft.getRealDestination());
							if (!file.getParentFile().exists()) {
								Log.w(TAG, "Create destination dirs " + file.getParentFile().getAbsolutePath() + " result =" + file.getParentFile().mkdirs());
							}
							
							try {
								Log.i(StorageFileFeeder.TAG, "File downloade. File copy.");
								Log.i(StorageFileFeeder.TAG, f.getAbsolutePath());
								Log.i(StorageFileFeeder.TAG, "to");								
								Log.i(StorageFileFeeder.TAG, file.getAbsolutePath());
								if (isInternalStorage) {
									FileUtilities.copyFileInInternalStorage(context, f, file);
								} else  {
									// On external storage, the free space is checked before
									// copying. A shortfall sets an error of type
									// NO_FREE_SPACE_ERROR instead of copying.
									if (FileUtilities.isEnoughFreeSpaceInExternalStorage(f)) {
										FileUtilities.copyFile(f, file);
									} else {
										AOSError error =  AOSError.aosSystemError(new IOException("No space left on device"));
										error.setType(AOSErrorType.NO_FREE_SPACE_ERROR);											
										_task.setError(error);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								_task.setError(AOSError.aosSystemError(e));
							}
						}
						// Set even when the copy failed or was skipped; a failed copy leaves its error.
						_task.setDestination(sfft.getRealDestination());
					}
				} 
				else if (sfft.kind().equals("backupfile")) {					
					try {
						// The backup reply is read in this order: a non-null "error" becomes a
						// service error, and a "tempFileFullPath" starts a PUT resumed at
						// "tempFileSize". Anything else is a parsing error. isNull is true both
						// for a missing key and for a JSON null.
						JSONObject data = new JSONObject(sfft.getData());
						if (!data.isNull("error")) {
							Log.i(StorageFileFeeder.TAG, "An error appeared");
							AOSServiceError serviceError = new AOSServiceError();
							serviceError.parse(sfft.getData());
							_task.setError(AOSError.aosServiceError(serviceError));
						} else if (!data.isNull("tempFileFullPath")) {
							// This is the temp path the backup request itself sent, or null if it
							// sent none. It is compared with the server's reply below.
							String oldTmpPath =  sfft.getHeader("X-TempFileFullPath");
							String tmpPath = data.getString("tempFileFullPath");
							long startPosition = data.getLong("tempFileSize");
							StorageFileFeederTask putTask = createPutTask(sfft.getUri(), sfft.getDestination(), tmpPath, startPosition);
							
							// Set Key for identification different request
							putTask.setKey(sfft.getKey());
							// Sender, tag and progress listener are copied as well, and
							// setLinkedTask exposes the PUT through the backup task.
							putTask.setSender(sfft.getSender());
							putTask.setTag(sfft.getTag());
							putTask.setProgressListener(sfft.getProgressListener());							
							
							sfft.setLinkedTask(putTask);
							Log.i(TAG, "Compare tmp path");
							if (oldTmpPath != null) Log.i(TAG, oldTmpPath);
							if (tmpPath != null) Log.i(TAG, tmpPath); 
							
							// A new server temp path with zero stored bytes counts as already
							// backed up. The PUT is then never run, and its entry is dropped from
							// uploadTempPaths.
							if ((oldTmpPath != null) && (!tmpPath.equals(oldTmpPath)) && (startPosition == 0)) {
								Log.i(TAG, "file already backed up - return PUT to UI");
								putTask.setData("{\"title\":\"Backup result\",\"text\":\"Backup successfully\"}");
								putTask.setStatus(DownloadTaskStatus.COMPLITED);
								Log.i(TAG, "Backup succesfull - remove from dictionary");
								Log.i(TAG, "key = " + putTask.getUri().toString());
								String val = uploadTempPaths.remove(putTask.getUri().toString());
								if (val != null) Log.i(TAG, "val = " + val);	
							} else {								
								Log.i(TAG, "file back up - run PUT");
								// The URI-to-temp-path entry is recorded before the PUT starts. A
								// PUT that completes without an error removes it.
								uploadTempPaths.put(putTask.getUri().toString(), tmpPath);
								Log.i(TAG, "key = " + putTask.getUri().toString());
								Log.i(TAG, "val = " + tmpPath);
								DM.startTask(putTask);
							}							
						} else {
							Log.e(TAG, "Unexpected data appeared in results of backup command!");
							_task.setError(AOSError.aosParsingError(new Exception("Unexpected data appeared in results of backup command!")));
						}						
					} catch (JSONException e) {
						// A backup response that is not JSON completes the task with a parsing error.
						e.printStackTrace();
						_task.setError(AOSError.aosParsingError(e));
					} catch (Exception ex) {
						ex.printStackTrace();
						_task.setError(AOSError.aosSystemError(ex));
					}
				} else if (sfft.kind().equals("putfile")) {
					Log.i(TAG, "FILE PUT " + sfft.getUri().toString());
					Log.i(TAG, sfft.getData());
					// parse fills error(). On error the entry stays in uploadTempPaths.
					sfft.parse();
					if (sfft.error() == null) {						
						Log.i(TAG, "Backup succesfull - remove from dictionary");							
						Log.i(TAG, "key = " + sfft.getUri().toString());
						String val = uploadTempPaths.remove(sfft.getUri().toString());
						if (val != null) Log.i(TAG, "val = " + val);					
					} else {
						Log.i(TAG, "Backup error - stay in dictionary");
					}
				}
			}
			// Every finished task reaches the listener as INVALID, so the listener has to tell
			// success from failure by the task's error, not by its status.
			_task.setStatus(DownloadTaskStatus.INVALID);
			Log.i("Status finish", _task.getUri().getPath() + " " + _task.getStatus().toString());
			if (taskListener != null) {
				taskListener.taskCompleted((StorageFileFeederTask)_task);
			}
		}
	}

	public void OnProgressChanged(DownloadTask _task) {
		Log.i("ProgressChanged", _task.getUri().getPath() + " " + _task.getBytesDownloaded());	
		// Only putfile and downloadfile tasks report progress. Image downloads and backup requests
		// never reach the progress listener.
		if (_task.kind.equals("putfile") || _task.kind.equals("downloadfile")) { 
			AOSProgressListener _progressListener = _task.getProgressListener();
			if (_progressListener != null) {
				_progressListener.OnProgressChanged((AOSTask) _task);
			}
		}		
	}

	/**
	 * DownloadFile posts its cache-hit progress callback through this handler.
	 */
	public Handler getHandler() {
		return handler;
	}
	
	public void setTaskListener(AOSTaskListener _taskListener) {
		taskListener = _taskListener;
	}
	
	public AOSTaskListener getTaskListener() {
		return taskListener;		
	}
	
	public void setCacheSize(long _size) {
		CM.setSize(_size);
	}
	
	public void clearCache() {
		CM.clearCache();
	}
	
	public String getCachePath() {
		return CM.getDirectory();
	}
	
	
	/*
	 * Cancels pending image download operations.
	 */
	public void cancelImageDownload() {
		DM.cancelImageDownload();		
	}

	public boolean isClearEnabled() {
		return CM.isClearEnabled();
	}

	public void setClearEnabled(boolean _isClearEnabled) {
		CM.setClearEnabled(_isClearEnabled);
	}

	public boolean isInternalStorage() {
		return isInternalStorage;
	}
	
}
