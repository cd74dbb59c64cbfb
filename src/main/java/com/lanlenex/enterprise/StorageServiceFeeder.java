/*
 * Turns storage service operations into download tasks, starts them on the shared DownloadManager,
 * and acts as owner for their status callbacks. Each public operation builds a
 * StorageServiceFeederTask with a URI from ApiHelper, an HTTP method and a kind string, starts it,
 * and returns it at once. When a task reaches COMPLITED or FAILURE, OnStatusChanged parses
 * completed responses and restarts a login at a server-supplied address if one is given. Otherwise
 * it hands the task to the single AOSTaskListener. The kind string set here is what
 * StorageServiceFeederTask.parse() uses to choose the result type.
 */
package com.lanlenex.enterprise;

import android.content.res.Resources;
import android.os.Handler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class StorageServiceFeeder implements DownloadTaskOwner {
	public static final String TAG = "StorageServiceFeeder";

	private DownloadManager DM = null;
	
	private Handler handler = null;
	private AOSTaskListener taskListener = null;

	public StorageServiceFeeder() {
		DM = DownloadManager.getInstance();
		
		// new Handler() binds to the Looper of the constructing thread, so the feeder must be
		// created on a thread that has one, such as the main thread.
		handler = new Handler();
	}

	/**
	 * Like the other public operations, this returns before the request finishes; the outcome
	 * arrives later through taskCompleted on the listener.
	 */
	public AOSTask Login(String _login, String _password) {
		return startTask(createLoginTask(_login, _password));
	}
	
	public AOSTask autoLogin() {
		return startTask(createAutoLoginTask());
	}
	
	public AOSTask Logout() {
		return startTask(createLogoutTask());
	}
	
	public AOSTask BoxList(String subAccount, boolean forceRenew) {		
		return startTask(createBoxListTask(subAccount, forceRenew));
	}
	
	public AOSTask accountData() {
		return startTask(createAccountTask());
	}

	public AOSTask FolderList(String subAccount, String box, String path, String enckey, boolean forceRenew, long startRow, long rowsCount) {		
		return startTask(createFolderList(subAccount, box, path, enckey, forceRenew, startRow, rowsCount));
	}
	
	public AOSTask FileProperties(String subAccount, String box, String path, String encKey) {		
		return startTask(createFileProperties(subAccount, box, path, encKey));
	}
	
	public AOSTask CheckUpdates(String json) {
		return startTask(createCheckUpdatesTask(json));
	}
	
	public AOSTask Search(String subAccount, String box, String path, String pattern) {
		return startTask(createSearchTask(subAccount, box, path, pattern));
	}

	@Override
	public void OnStatusChanged(DownloadTask _task) {
		if (_task == null) {
			android.util.Log.w(TAG, "task is null");
		} else {
			DownloadTaskStatus newStatus = _task.getStatus();
			
			android.util.Log.i(TAG, String
					.format("Status changed to %s for %s",
							newStatus.toString(), _task.getUri().toString()));
	
			// Intermediate states are only logged; the listener hears only about these two end
			// states.
			if (newStatus == DownloadTaskStatus.COMPLITED
					|| newStatus == DownloadTaskStatus.FAILURE) {
				DownloadTaskStatus oldStatus = _task.getStatus();
				// The task is marked INVALID first, so a later status callback for it no longer
				// matches the end states unless its status is set again, as the login restart
				// does.
				_task.setStatus(DownloadTaskStatus.INVALID);
				if (oldStatus == DownloadTaskStatus.COMPLITED) {
					// The cast holds because every task created here comes from createTask, which
					// makes this feeder the owner.
					StorageServiceFeederTask ssft = (StorageServiceFeederTask) _task;
					ssft.parse();
					// the server may answer a login with another address; retry the login there over https
					if (ssft.kind().equals("login") && ssft.dataObject() != null && ssft.dataObject().getUrl() != null) {
						String address = ssft.dataObject().getUrl().replace("http:","https:");
						// ApiHelper keeps the server URL, so the login command read just below
						// points at the new address.
						ApiHelper.setServerUrl(address);
						URI uri = null;
						try {
							uri = new URI(ApiHelper.getLoginCommand());
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						ssft.setUri(uri);
						// The same task object is reset to NEW and started again, so the caller's
						// reference stays valid. The listener is not told about the first
						// response, only about the retried login. A service error leaves
						// dataObject() null, so such a response skips this branch.
						ssft.setStatus(DownloadTaskStatus.NEW);
						this.startTask(ssft);
						android.util.Log.i(TAG, "LOGIN REDIRECT");
						return;
					}
				}
	
	
				android.util.Log.i(TAG, String
						.format("Status finisshed with %s for %s",
								newStatus.toString(), _task.getUri().toString()));
	
				// Failed tasks reach the listener too, so it must check error() rather than assume
				// data is present.
				if (taskListener != null) {
					taskListener.taskCompleted((StorageServiceFeederTask) _task);
				} else {
					android.util.Log.w(TAG, "no listeners");
				}
				
			}
		}
	}

	@Override
	public void OnProgressChanged(DownloadTask _task) {
		if (_task == null) {
			android.util.Log.w(TAG, "task is null");
		} else {
			android.util.Log.i(TAG, String.format(
					"progress changed to %s for %s",
					_task.getBytesDownloaded(), _task.getUri().toString()));
			}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	public void setTaskListener(AOSTaskListener taskListener) {
		this.taskListener = taskListener;
	}

	public AOSTaskListener getTaskListener() {
		return taskListener;
	}
	
	public void clearDownloadManager() {
		DM.clearDownloadManager();
	}

	private StorageServiceFeederTask createTask(String _uri, HTTPMethods _method, String _kind) {
		StorageServiceFeederTask task = new StorageServiceFeederTask();
		URI uri = null;
		try {
			uri = new URI(_uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// If the string is not a valid URI, the exception is only logged and the task keeps a null
		// URI.
		task.setUri(uri);
		task.setOwner(this);
		task.setHttpMethod(_method);
		// MEMORY keeps the response body in the task, where parse() reads it through getData().
		task.setDestinationType(DestinationTypes.MEMORY);
		task.setKind(_kind);
		return task;
	}

	private StorageServiceFeederTask createLoginTask(String _login, String _password) {
		StorageServiceFeederTask loginTask = createTask(ApiHelper.getLoginCommand(), HTTPMethods.POST, "login");
		loginTask.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		
		try {
			// Both values are form-encoded, so a login of "a b" is sent as "login=a+b".
			String data = String.format("%s=%s&%s=%s",
					"login",URLEncoder.encode(_login),
					"password",URLEncoder.encode(_password));
			// If building the entity fails, the exception is only logged and the task is returned
			// without a body.
			loginTask.setPostParameters(new StringEntity(data));
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return loginTask;
	}

	private StorageServiceFeederTask createLogoutTask() {
		return createTask(ApiHelper.getLogoutCommand(), HTTPMethods.POST, "logout");
	}
	
	private StorageServiceFeederTask createAccountTask() {
		String uriCommand = ApiHelper.getAccountCommand();
		// Account data always asks for a fresh copy, for example "<account
		// command>?forceRenew=true".
		uriCommand = String.format("%s?%s=%s", uriCommand, "forceRenew", "true");
		return createTask(uriCommand, HTTPMethods.GET, "account data");
	}
	
	private StorageServiceFeederTask createBoxListTask(String subAccount, boolean forceRenew) {
		String uriCommand = ApiHelper.getListCommand(subAccount);
		// The parameter is added only when true, so false sends no query string at all.
		if (forceRenew){
			uriCommand = String.format("%s?%s=%s", uriCommand, "forceRenew", forceRenew);
		}
		return createTask(uriCommand, HTTPMethods.GET, "boxlist");
	}
	
	
	/**
	 * The sub-account goes into the list command, while box and path are joined as "/box" + path
	 * and escaped as one segment.
	 */
	private StorageServiceFeederTask createFolderList(String subAccount, String box, String path, String encKey, boolean forceRenew, long startRow, long rowsCount) {
		String encKeyValue;
		if (encKey != null) {
			encKeyValue = encKey;
		} else {
			encKeyValue = "";
		}

		String mask;
		if (forceRenew) {
			mask = "%s%s?forceRenew=true&%s=%s&startRow=%d&rowsCount=%d";
		} else {
			mask = "%s%s?%s=%s&startRow=%d&rowsCount=%d";
		}
		
		// For box "Docs", path "/a b", no key, forceRenew false, startRow 0 and rowsCount 50, this
		// yields the list command, then the escaped "/Docs/a b", then
		// "?encKey=&startRow=0&rowsCount=50".
		String uriCommand = String.format( mask,
				ApiHelper.getListCommand(subAccount),
				ApiHelper.escape(String.format("/%s%s", box, path)),
				"encKey",URLEncoder.encode(encKeyValue).replace("+", "%20"), startRow, rowsCount);
		return createTask(uriCommand, HTTPMethods.GET, "folderlist");
	}
	
	private StorageServiceFeederTask createFileProperties(String subAccount, String box, String path, String encKey) {
		if (encKey == null)
			encKey = "";
		// Unlike the folder list, the sub-account is part of the escaped path here, as in
		// "/sub/box/path". URLEncoder turns a space into "+" and a literal plus into "%2B", so the
		// replace only rewrites spaces as "%20".
		String uriCommand = String.format("%s%s?%s=%s",
				ApiHelper.getFilePropertiesCommand(),
				ApiHelper.escape(String.format("/%s/%s%s", subAccount, box, path)),
				"encKey", URLEncoder.encode(encKey).replace("+", "%20"));
		
		return createTask(uriCommand, HTTPMethods.GET,"fileproperties");
	}
	
	private StorageServiceFeederTask createAutoLoginTask() {
		StorageServiceFeederTask autoLoginTask = createTask(ApiHelper.getAutoLoginCommand(), HTTPMethods.GET, "autologin");
		this.addAcceptLanguageHeaderToTask(autoLoginTask);
		return autoLoginTask;
	} 
	
	private StorageServiceFeederTask createCheckUpdatesTask(String json) {
		String uriCommand = ApiHelper.getUpdateCommand();
		StorageServiceFeederTask updatesTask = createTask(uriCommand, HTTPMethods.POST, "checkupdates");
		updatesTask.setContentType("application/json; charset=UTF-8");
		try {
			// The JSON is encoded as UTF-8 bytes, matching the charset in the content type. An
			// IOException is only logged and leaves the task without a body.
			updatesTask.setPostParameters(new ByteArrayEntity(EntityUtils.toByteArray(
					new StringEntity(json, "UTF-8"))));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return updatesTask;
	}
	
	private StorageServiceFeederTask createSearchTask(String subAccount, String box, String path, String pattern) {
		String uriCommand = String.format("%s%s?%s=%s",
				ApiHelper.getSearchCommand(),
				ApiHelper.escape(String.format("/%s/%s%s", subAccount, box, path)),
				"q",URLEncoder.encode(pattern).replace("+", "%20"));
		return createTask(uriCommand, HTTPMethods.GET, "search");
	}
	
	private void addAcceptLanguageHeaderToTask(StorageServiceFeederTask task) {
		// Resources.getSystem() gives the device-wide configuration, not any locale set for the
		// app.
		Locale systemLocale = Resources.getSystem().getConfiguration().locale;
		String languageCode = systemLocale.getLanguage();

		// An empty language adds no header. Otherwise "en" with country "US" becomes "en-US", and
		// "en" with no country stays "en".
		if (languageCode.length() > 0) {
			String countryCode = systemLocale.getCountry();
			if (countryCode.length() > 0) {
				languageCode = String.format("%s-%s", languageCode, countryCode);
			}
			task.addHeader("Accept-Language", languageCode);
		}
	}
	
	private StorageServiceFeederTask createPushTask() {
		// This URI is fixed rather than taken from ApiHelper, so a server address set by the login
		// redirect does not apply to it.
		String uriCommand = "http://203.0.113.42/webr/mobile/notifications/1";
		StorageServiceFeederTask pushTask = createTask(uriCommand, HTTPMethods.GET, "push");
		pushTask.setContentType("application/json;charset=utf-8");
		return pushTask;
	}
	
	private AOSTask startTask(StorageServiceFeederTask task) {
		try {
			// Exceptions from starting are only logged and the task is still returned, so callers
			// learn of problems only through its state and error.
			DM.startTask(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	public AOSTask GetPush() {
		return this.startTask(createPushTask());
	}
	
	
}
