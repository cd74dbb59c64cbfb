package com.ralrorel.ralrorel.enterprise.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TabHost;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.activities.AppActivity;
import com.ralrorel.ralrorel.enterprise.activities.AppTabActivity;
import com.ralrorel.ralrorel.enterprise.activities.BoxListActivity;
import com.ralrorel.ralrorel.enterprise.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.enterprise.activities.FilePreviewActivity;
import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.ralrorel.ralrorel.enterprise.activities.SplashActivity;
import com.ralrorel.ralrorel.enterprise.activities.TabViewActivity;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.helpers.ContactPhotoCache;
import com.ralrorel.ralrorel.enterprise.helpers.TabletUIHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAutoLoginListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSSharingListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSStorageListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSUpdateListener;
import com.lanlenex.enterprise.AOSAccount;
import com.lanlenex.enterprise.AOSBox;
import com.lanlenex.enterprise.AOSError;
import com.lanlenex.enterprise.AOSErrorType;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSManager;
import com.lanlenex.enterprise.AOSObject;
import com.lanlenex.enterprise.AOSProgressListener;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSSearchFile;
import com.lanlenex.enterprise.AOSSearchFolder;
import com.lanlenex.enterprise.AOSServiceError;
import com.lanlenex.enterprise.AOSStorage;
import com.lanlenex.enterprise.AOSSubAccount;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.AOSTaskListener;
import com.lanlenex.enterprise.ApiHelper;
import com.lanlenex.enterprise.CacheManager;
import com.lanlenex.enterprise.ConnectionType;
import com.lanlenex.enterprise.DeviceHelper;
import com.lanlenex.enterprise.DownloadTaskStatus;
import com.lanlenex.enterprise.FileFeederTaskHolder;
import com.lanlenex.enterprise.NetworkUtilities;
import com.lanlenex.enterprise.StorageServiceFeederTask;

import java.io.File;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSModel implements AOSTaskListener {
	
	/**
	 * Names the same app stages as the int constants below, but the state field and the value
	 * persisted under AppState are plain ints taken from those constants; NO_CONNECTION exists
	 * only as an int.
	 */
	public enum AppStates {START, SPLASH, LOGIN_STARTED, LOGIN, LOGINING, BOX_STARTED, BOX, BOXING, BOXED, FILES_STARTED, FILES, FILES_GETTING, FILES_RECEIVED, BOX_NOTLOGGINED, BOX_LOGINING, FINISH};
	
	/**
	 * Stage codes kept in state and written to preferences by setState; restoreFromHistory does
	 * nothing while the stage is NO_CONNECTION, and signOut leaves the stage at FILES_STARTED.
	 */
	public static final int START   			   = 0;
	public static final int SPLASH  			   = 1;
	public static final int LOGIN_STARTED 		   = 2;
	public static final int LOGIN   			   = 3;
	public static final int LOGINING   			   = 4;
	public static final int BOX_STARTED 		   = 5;
	public static final int BOX     			   = 6;
	public static final int BOXING     		 	   = 7;
	public static final int BOXED     			   = 8;
	public static final int FILES_STARTED 		   = 9;
	public static final int FILES   			   = 10;
	public static final int FILES_GETTING   	   = 11;
	public static final int FILES_RECEIVED  	   = 12;
	public static final int BOX_NOTLOGGINED        = 13;
	public static final int BOX_LOGINING           = 14;
	public static final int NO_CONNECTION          = 15;
	public static final int FINISH  			   = 777;
	
	/**
	 * Selection modes for selectionMode and fileListMode; getSelectedItemsJSON takes the one
	 * selectedItem in SINGLE_SELECTION and every flagged entry of fileList in MULTIPLE_SELECTION.
	 */
	public static final int SINGLE_SELECTION 	   = 0;
	public static final int MULTIPLE_SELECTION 	   = 1;
	
	/**
	 * Browsing modes switched by setOnlineBrowsing, setLocalBrowsing and setMagicBrowsing;
	 * browsingMode starts as ONLINE_MODE, so a first setOnlineBrowsing call changes nothing.
	 */
	private static final int LOCAL_MODE = 1; 
	private static final int MAGIC_MODE = 2;
	private static final int ONLINE_MODE = 0;
	
	public static final long FILE_UPLOAD_THRESHOLD = 200000; //200kb
	
	/**
	 * Online and local browsing start at the plain root, while the magic folder, the magic browser
	 * controller and currentPath start at the /SYNC:/ root.
	 */
	public static final String LocalRootPath = "/";
	public static final String OnlineRootPath = "/";
	public static final String MagicRootPath = "/SYNC:/";
	public static final String LocalSYNCRootPath = "/SYNC:/";
	
	public static final String MagicFolderName = "Magic Folder";
	public static final String GalleryFolderName = "Photo Sync";
	
	/**
	 * Shared identity of the magic box: loaded from preferences when the model is built, copied
	 * into currentBox by reset and setMagicBrowsing, removed from preferences on a user sign-out
	 * and set back to null at the end of every signOut.
	 */
	public static String MagicBox = null;
	public static String MagicBoxDisplayName = null;
	
	private static final String TAG = "AOSModel";
	
	public static final int PATH_NOT_FOUND_CODE = 3;
	
	/**
	 * isLoggined changes through setLoggined, isConnection starts true and changes through
	 * setConnection, and isLogoutBeforeLogin makes the next Login call end the old session first.
	 */
	private boolean isLoggined = false;
	private boolean isAppTermination = false;
	private boolean isSearchMode = false;
	private boolean isSyncBox = false;
	private boolean isFirstRun = false;
	private boolean isStorageBrowserStarted = false;
    private boolean isConnection = true;
    private boolean isLogoutBeforeLogin = false;
		
	/**
	 * Created with the default constructor, so it posts to the Looper of the thread that first
	 * builds the model; the relogin, the network callbacks, the login watchdog and the dialog
	 * handlers all run on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Static so that repeated Login calls share one in-flight task; Login sets it and
	 * taskCompleted sets it back to null when a task of kind login finishes.
	 */
	private static AOSTask currentLoginTask = null;

	/**
	 * Current app stage; only setState changes it, and every change is also committed to
	 * preferences under AppState.
	 */
	private int state = START;
	private int browsingMode = ONLINE_MODE;

	/**
	 * Network policy read by isConnectionEnabled; refreshSettings loads both values from
	 * preferences, and their setters also pass them on to the manager.
	 */
	private boolean useWiFiOnly;
	private boolean disableSyncInRoaming;
	private static AOSModel   instance = null;
	/**
	 * Static so that RestartApp and getContext can reach it; set by the constructor and cleared by
	 * clearInstance, after which those helpers have no context.
	 */
	private static Context context = null;
	private AOSManager manager = null;
	private AOSPinnedManager pinnedManager = null;
	/**
	 * Listener lists are Vectors; each broadcast loop also holds the list's lock while iterating,
	 * and addListener and removeListener serialize all changes through a class-wide lock.
	 */
	private final List<AOSAuthListener> authListeners = new Vector<AOSAuthListener>();
	private List<AOSAutoLoginListener> autoLoginListeners = new Vector<AOSAutoLoginListener>();
    private final List<AOSStorageListener> storageListeners = new Vector<AOSStorageListener>();
    private final List<AOSFolderListener> folderListeners = new  Vector<AOSFolderListener>();
    private final List<AOSPropertiesListener> propertiesListeners = new  Vector<AOSPropertiesListener>();
    private final List<AOSUpdateListener> updateListeners = new  Vector<AOSUpdateListener>();
    private final List<AOSNewFolderListener> newFolderListeners = new  Vector<AOSNewFolderListener>();
    private final List<AOSSharingListener> sharingListeners = new  Vector<AOSSharingListener>();
	
	
	/**
	 * Location of the active browser. These initializers run before the constructor body loads
	 * MagicBox from preferences, so on a first creation they take whatever MagicBox held then;
	 * reset later copies the loaded values in.
	 */
	private String currentBox = MagicBox;
	private String currentBoxDisplayName = MagicBoxDisplayName;
    private String currentPath = MagicRootPath;
    /**
     * Paths remembered per browsing mode by saveBrowsingState and restored when that mode is
     * selected again.
     */
    private String currentOnlinePath = OnlineRootPath;
    private String currentLocalPath = LocalRootPath;
    private String currentMagicPath = MagicRootPath;
    private String currentFolder = MagicFolderName;
    /**
     * Box of online browsing, saved when leaving ONLINE_MODE and restored by setOnlineBrowsing
     * together with its display name.
     */
    private String currentOnlineBox;
    private String currentOnlineBoxDisplayName;
    
    private Activity currentActivity = null;
    private AOSAccount accountData;
    public AOSAccount getAccountData() {
		return accountData;
	}

	public void setAccountData(AOSAccount accountData) {
		this.accountData = accountData;
	}

	/**
	 * Key for the current box; the single-argument FolderList keeps it in step with keysManager,
	 * so a null here is filled from the key remembered for currentBox.
	 */
	private String encryptionKey = null;
    private EncryptionKeysManager keysManager = new EncryptionKeysManager();
    
    /**
     * Version to fetch instead of the selected item's own; when non-null, DownloadFile uses it for
     * both pinned and online files.
     */
    private String currentVersion = null;
    /**
     * Folder stack for navigation: NextFolderList pushes the selected item and makes it
     * currentFolderItem, and PreviousFolderList pops it and exposes the new top, or null once the
     * stack is empty.
     */
    private AOSFilesystemObject currentFolderItem;
    private final List<AOSFilesystemObject> currentFolders = new ArrayList<AOSFilesystemObject>();
    
    private FolderSortModes folderSortMode = FolderSortModes.FOLDERFIRST;
    
    private int fileListMode = SINGLE_SELECTION;
    private int selectionMode = SINGLE_SELECTION;
    private List<AOSBox> boxesList = new ArrayList<AOSBox>();
    /**
     * Storage snapshots keyed by sub-account name; filled by storeStorage and read by the free
     * space, size and previous box list getters.
     */
    private HashMap<String, AOSStorage> storageCache = new HashMap<String, AOSStorage>();
    /**
     * Entries shown by the file list; their selected flags drive multi-selection Pin and
     * getSelectedItemsJSON, and history snapshots copy this list.
     */
    private List<FileListAdapter.SelectedItem> fileList = new ArrayList<FileListAdapter.SelectedItem>();
    /**
     * Earlier listings keyed by box name followed by path, in insertion order;
     * restoreCurrentFolderFromHistory removes an entry once it has been used.
     */
    final Map<String,HistoryItem> History = new LinkedHashMap<String,HistoryItem>();
    private AOSFilesystemObject selectedItem; // current selected file/folder
    private FileListAdapter listAdapter = null;
    private SharedPreferences preferences = null;
    /**
     * Entries are never removed one at a time, so a given image request is sent once until
     * cancelImagesDownloading clears the whole list, which every FolderList call does.
     */
    private final List<String>  downloadImageTasks = new ArrayList<String>(); // keys of queued image downloads
    
    /**
     * Set by the first RequestAccountData or BoxList call, so only that call starts the pinned
     * download and update check; no method here sets it back to false.
     */
    private boolean pinnedDownloading = false;
    
    /**
     * Activities registered by the browsers: getOnlineBrowser is used to refresh the box list on
     * reconnect and to restore search mode from history, and boxBrowser to refresh or show
     * no-connection when the connection flag changes.
     */
    private Activity onlineBrowser = null;
    private Activity localBrowser = null;
    private Activity magicBrowser = null;
    private Activity boxBrowser = null;
    private TabHost tabHost = null;
    private TabViewActivity tabViewActivity;
    private boolean haveActionPanel;
    
    private boolean isSyncBoxCreating = false;
    private boolean isVersionsPreview = false;
    
    /**
     * Controllers built once in the constructor; initControllers calls their init methods, and
     * signOut clears the three file browser controllers.
     */
    private LoginController loginController = null;
    private VersionsController versionsController = null;
    private PicturesGalleryController picturesGalleryControllerInstance;//this is the instance of PicturesGalleryController
    private FileBrowserController magicBrowserController = null;
    private FileBrowserController pinnedBrowserController = null;
    private FileBrowserController onlineBrowserController = null;
    /**
     * Controller of the visible browser; isPinnedBrowser reads its flag, and while it is null the
     * model treats the browser as not pinned.
     */
    private FileBrowserController currentFileBrowserController = null;
    
    /**
     * isFirstLogin starts true and becomes false after the first successful folder list or on
     * sign-out; loginAttemptsCount counts not-logged-in errors and goes back to zero on reaching
     * three.
     */
    private boolean isFirstLogin = true;
	private int loginAttemptsCount = 0;
	/**
	 * Moved to the present time on a completed login, on a forced folder refresh, and whenever a
	 * completed task names a different box from the one before.
	 */
	private Date forceRenewTimestamp = new Date();
	
	/**
	 * Box named by the last completed task; taskCompleted compares against it to spot a box
	 * change.
	 */
	private String lastTaskBoxName = null;

	/**
	 * signOut sets LOGIN before opening the login screen.
	 */
	private AppRestoreMode restoreMode = AppRestoreMode.NONE;
	
	private DeviceHelper deviceHelper = null;
	private TabletUIHelper uiHelper;
	
	private boolean needBoxCreationDialog = true;
	
	private List<File> mPickedFiles = new ArrayList<File>();
	

    /**
     * Fetches the shared photo cache through the static context, so it needs a model that exists
     * and has not been cleared.
     */
    public ContactPhotoCache getContactPhotoCache() {
		return ContactPhotoCache.getInstance(context);
	}

	private FilePreviewActivity filePreviewActivity;
	   
    
    /**
     * Schedules the launching intent of the given activity, with the launcher category added, to
     * start again one second from now through AlarmManager, then ends the process;
     * FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same identity, and the
     * static context must still be set.
     */
    public static void RestartApp(Activity activity) {
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(
				activity.getIntent())
				.addCategory(Intent.CATEGORY_LAUNCHER),
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);

		exit();
    }

	/**
	 * System.exit ends the process at once with status 2, so no activity lifecycle callbacks run
	 * afterwards; RestartApp and the splash dismiss handler rely on this.
	 */
	public static void exit() {
		Log.e(TAG, "Close app");
		System.exit(2);
	}

	//class constructor
	//creates instance of singleton
    private AOSModel(Context _context){
    	Log.i(TAG, String.format("Create %s", this.toString()));
    	
    	context = _context;
    	// Preferences must be loaded before the manager is built, because getCacheSize reads
    	// this.preferences to size the cache.
    	preferences = getDefaultAppPrefs(context);
    	manager = new AOSManager(context, getCacheSize());
    	// Both managers report to this model, so every finished task arrives in taskCompleted.
    	manager.setTaskListener(this);
    	
    	pinnedManager = new AOSPinnedManager(_context, this);
    	pinnedManager.setTaskListener(this);
    	
    	setLoginController(new LoginController(this));
    	setVersionsController(new VersionsController(this));

		// Restores the magic box identity saved by an earlier session; keys missing from
		// preferences leave the statics unchanged.
		if(preferences != null) {
		 	if(preferences.contains("MagicBox")) {
		 		MagicBox = preferences.getString("MagicBox", null);
		 	}
		 	if(preferences.contains("MagicBoxDisplayName")) {
		 		MagicBoxDisplayName = preferences.getString("MagicBoxDisplayName", null);
		 	}
		 	
		 	if(MagicBox != null)
		 		Log.w(TAG, String.format("Magic box stored %s", MagicBox));
		}
    	
    	// The magic controller starts in the magic folder at /SYNC:/ of the stored magic box,
    	// while the pinned and online controllers start at the root with no box and an empty
    	// folder name.
    	setMagicBrowserController(new FileBrowserController(this));
    	magicBrowserController.setCurrentFolder(MagicFolderName);
    	magicBrowserController.setCurrentPath(MagicRootPath);
    	magicBrowserController.setCurrentBox(MagicBox);
    	magicBrowserController.setCurrentBoxDisplayName(MagicBoxDisplayName);
    	
		setPinnedBrowserController(new FileBrowserController(this));
    	pinnedBrowserController.setCurrentFolder("");
    	pinnedBrowserController.setCurrentPath(OnlineRootPath);
    	pinnedBrowserController.setCurrentBox(null);
    	
		setOnlineBrowserController(new FileBrowserController(this));
    	onlineBrowserController.setCurrentFolder("");
    	onlineBrowserController.setCurrentPath(OnlineRootPath);
    	onlineBrowserController.setCurrentBox(null);
    } 
    
    //class singleton
    public static synchronized AOSModel getInstance(Context _context){
    	
	    	// Only the first call creates the model; a context passed later is ignored, so the
	    	// model keeps the context of its first caller until clearInstance.
	    	if (instance == null) {
	    		instance = new AOSModel(_context);
	    	}
	     
	        Log.i(TAG, String.format("getInstance(Context) %s", instance.toString()));
	        return instance;
    }
    
    //class singleton
    public static synchronized AOSModel getInstance(){
    	
	    	// Returns null before the first getInstance(Context) call and after clearInstance, so
	    	// code that may run then must check, as the dismiss handler below does.
	    	if (instance != null) {
	    		Log.d(TAG, String.format("getInstance(Context) %s", instance.toString()));
	    	}
	    	else {
	    		Log.e(TAG, String.format("null"));
	    	}
	     
	        return instance;
    }
        
    /**
     * Forgets every queued image key so the same images can be requested again, then asks the
     * manager to stop its image downloads.
     */
    public void cancelImagesDownloading() {
    	downloadImageTasks.clear();
    	manager.cancelImageDownload();
    }
    public void clearInstance(){
		
		// Records that the app is no longer started, with empty box and path and the current
		// stage, before dropping the shared reference; this object's managers are then shut down,
		// so it must not be used again.
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean("AppStarted", false);  
		editor.putString("AppBox", "");  
		editor.putString("AppPath", "");
		editor.putInt("AppState", getState());
			
		editor.commit();
		
    	instance = null;
    	context = null;
    	
    	manager.clearManager();
    	pinnedManager.closeDB();
    }

    /**
     * Empties every listener list; signOut calls it so screens from the old session stop receiving
     * results.
     */
    public void clearListeners(){
    	Log.d(TAG, "clearListeners()");
    	try {
	    	this.authListeners.clear();
	    	this.autoLoginListeners.clear();
	    	this.storageListeners.clear();
	    	this.folderListeners.clear();
	    	this.propertiesListeners.clear();
	    	this.updateListeners.clear();
	    	this.newFolderListeners.clear();
	    	this.sharingListeners.clear();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Calls init on the login, the three browser and the versions controllers, then forgets the
     * current activity.
     */
    public void initControllers(){
    	loginController.init();
    	magicBrowserController.init();
    	pinnedBrowserController.init();
    	onlineBrowserController.init();
    	versionsController.init();
    	
    	setCurrentActivity(null);
    }
    
    public AOSTask Login(String _login, String _password) {
    	
        // A pending logout, set after a connection error or a disconnect, is sent first so the old
        // session ends before a new one starts.
        if (isLogoutBeforeLogin()) {
        	manager.Logout();
        	setLogoutBeforeLogin(false);
        }
        
    	Log.i(TAG, String.format("Login(%s, %s)", _login, "****"));
    	AOSTask task;
    	
    	// An in-flight login is reused instead of starting a second one; the watchdog below is
    	// still posted on every call, so repeated calls each start their own timer for the same
    	// task.
    	if (currentLoginTask == null) {
    		Log.w(TAG, "httpC Login task started.");				
        	task = manager.Login(_login, _password);
    		currentLoginTask = task;
    	} else {
    		Log.w(TAG, "httpC Login task already started.");
    		task = currentLoginTask;
    	}
    	
    	// restart the login task if it is still running after a minute (at most twice)
    	handler.postDelayed(new Runnable() {

    		// Each watchdog counts its own restarts; setTask binds the task and returns the
    		// runnable so it can be posted inline.
    		private int attemptsCount = 0;
			private AOSTask _task = null;
			
			public Runnable setTask(AOSTask _task) {
				this._task = _task;
				return this;
			}
			
			public void run() {
				Log.w(TAG, "LOGIN ABORT check " + _task.state());

				// A task in state INVALID is treated as finished; any other state counts as still
				// running, and the task is aborted and started again.
				if (_task.state() != DownloadTaskStatus.INVALID) {
					Log.w(TAG, "LOGIN ABORT and restart");
					
					_task.abortAndRestart();

					attemptsCount++;
					
					if (attemptsCount < 2) {
						handler.postDelayed(this, 60000);
					}
				} else {
					Log.w(TAG, "LOGIN ABORT login finished");
				}
				
			}}.setTask(task),
		60000);
    		
    	return task;
    }

    /**
     * The result arrives in taskCompleted under kind autologin and goes to the auto-login
     * listeners.
     */
    public AOSTask AutoLogin() {
    	Log.i(TAG, "AutoLogin");
    	return manager.autoLogin();
    }
    
    public void clearPinnedFiles() {
    	pinnedManager.clearPinnedFiles();
    }
    
	public AOSTask Logout() {
    	Log.i(TAG, "Logout()");
    	return manager.Logout();
    }
    
	/**
	 * Ends the session: clears stored credentials, aborts tasks, drops cached lists, keys and
	 * history, points the API back at its base host, logs out and opens the login screen. With
	 * isUserSignOut false the saved login name, magic box and pinned files are kept; the password
	 * is removed either way.
	 */
	public void signOut(boolean isUserSignOut) {
    	Log.w(TAG, "signOUT");

		setBoxListViewMode(BoxListAdapter.ViewMode.SubAccounts);

		//clear AOSModel preferences
		SharedPreferences.Editor editor = preferences.edit();
		if (isUserSignOut) {
			editor.remove("Login");
			editor.remove("MagicBox");
			editor.remove("MagicBoxDisplayName");
		}
		editor.remove("Password");
		editor.putBoolean("ShowTutorial", false);
		editor.commit();


		//cancel all tasks
		abortAllTasks();

		setLoggined(false);
		isFirstLogin = false;
		fileList.clear();
		History.clear();
        keysManager.resetAll();
        storageCache.clear();
        boxesList.clear();

		onlineBrowserController.clear();
		magicBrowserController.clear();
		pinnedBrowserController.clear();
    	
		// move to base server
		ApiHelper.host = ApiHelper.baseHost;
		ApiHelper.sufix = ApiHelper.baseSufix;
		
		Logout();
    	
    	getLoginController().setState(LoginController.LoginStates.WAIT_INPUT);
    	
    	setEncryptionKey(null);
    	
    	if (isUserSignOut) {
    		clearPinnedFiles();
    	}

		clearListeners();

		//return to login activity
		System.gc();

		// Needs a current activity; with none set, building the intent and starting the activity
		// fail.
		Intent intent = new Intent(getCurrentActivity(),  LoginActivity.class);
		
		setRestoreMode(AppRestoreMode.LOGIN);
        
		getCurrentActivity().startActivity(intent);

		// reset runs while MagicBox still holds the old box, so currentBox keeps that value; only
		// the static is cleared afterwards.
		setState(FILES_STARTED);

		reset();

		MagicBox = null;
    }
	
	/**
	 * taskCompleted sends a new push request each time one finishes, so one call here starts a
	 * repeating cycle.
	 */
	public AOSTask GetPush(){
    	Log.i(TAG, "GetPush()");
    	return manager.GetPush();
    }
	
    public AOSTask RequestAccountData() {
    	Log.i(TAG, "AccountData()");
    	
    	// Only the first of RequestAccountData or BoxList starts the pinned file download and
    	// update check.
    	if (!pinnedDownloading) {
	    	pinnedDownloading = true;
	    	pinnedManager.DownloadPinnedFiles(false);
	    	             
	    	pinnedManager.CheckUpdates(true);
    	}
    	
    	return manager.AccountData();
    }
    
    public AOSTask BoxList(boolean forceRenew) {
    	Log.i(TAG, "BoxList()");
    	
    	if (!pinnedDownloading) {
	    	pinnedDownloading = true;
	    	pinnedManager.DownloadPinnedFiles(false);
	    	             
	    	pinnedManager.CheckUpdates(true);
    	}
    	
    	// The box list is fetched for the manager's current sub-account.
    	return manager.BoxList(getCurrentSubAccountName(), forceRenew);
    }
    
	public void setCurrentSubAccount(AOSSubAccount currentSubAccount) {
		manager.setCurrentSubAccount(currentSubAccount);
	}
	
	public AOSSubAccount getCurrentSubAccount() {
		return manager.getCurrentSubAccount();
	}
    
    public AOSTask FolderList(boolean forceRenew) {
    	Log.i(TAG, "simple FolderList " +  currentBox + currentPath);
    	
    	// Syncs the key with keysManager: a null model key is filled from the key remembered for
    	// the box, and a non-null one is remembered for it. For example, after
    	// setEncryptionKey(null) and a switch to box B, the key stored for B is used.
    	if (encryptionKey == null) {
    		encryptionKey = keysManager.getKey(currentBox);
    	} else {
    		keysManager.setKey(currentBox, encryptionKey);
    	}
    	
    	Log.i(TAG, String.format("FolderList(%s, %s, %s)", currentBox, currentPath, encryptionKey));

		// Empty strings are normalized: an empty box becomes null and an empty path becomes the
		// root.
		if (currentBox != null && currentBox.equals("")) {
			currentBox = null;
		}

		if (currentPath != null && currentPath.equals("")) {
			currentPath = OnlineRootPath;
		}

		AOSTask task = null;
    	
    	// Online listing needs a box; with a null box no request is made and null is returned.
    	// Pinned listing reads from the pinned manager and also starts an update check.
    	if (!isPinnedBrowser()) {

			if (currentBox != null) {
	    		task = manager.FolderList(getCurrentSubAccountName(), currentBox, currentPath, encryptionKey, forceRenew, FileBrowserController.DEFAULT_FIRST_ROW_INDEX, FileBrowserController.DEFAULT_PAGE_SIZE);
	    		
	    		// Tags the task with box, path and key joined without separators, a null part
	    		// showing as the text null.
	    		task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));    		
			}
    		
    	} else {
    		task = pinnedManager.FolderList(currentPath);
    		
    		task.setKey(String.format("%s%s%s", currentBox, currentPath, encryptionKey));
    		pinnedManager.CheckUpdates(true);
    	}
		
		// Image requests queued for the previous listing are dropped.
		cancelImagesDownloading();

		return task;
    }
    
    /**
     * Lists an explicit box and path for the given controller instead of the model's current
     * location, reading rowsCount rows from startRow on; the controller's own pinned flag picks
     * the pinned or online source.
     */
    public AOSTask FolderList(String box,  String path, String encKey, FileBrowserController controller, boolean forceRenew, long startRow, long rowsCount) {
    	Log.w(TAG, "advanced FolderList " +  box + path);
    	
		String subAccount = getCurrentSubAccountName();

    	if (encKey == null) {
    		// Same key sync as the single-argument overload but for the given box; the model's own
    		// encryptionKey is not touched.
    		encKey = keysManager.getKey(box);
    	} else {
    		keysManager.setKey(box, encKey);
    	}

		AOSTask task = null;
    	
    	if (!controller.isPinnedBrowser()) {

			if (box != null) {
	    		task = manager.FolderList(subAccount, box, path, encKey, forceRenew, startRow, rowsCount);
	    		// The key leads with the sub-account, in the format isValidFolderListTask
	    		// rebuilds: sub-account s, box b, path /a/ and no key give sb/a/null.
	    		task.setKey(String.format("%s%s%s%s", subAccount, box, path, encKey));
	    		
	    		// A forced refresh moves the force-renew timestamp, which is also what
	    		// taskCompleted does on a box change.
	    		if (forceRenew) {
	    			setForceRenewTimestamp(new Date());
	    		}
			}
    		
    	} else {
    		task = pinnedManager.FolderList(path);
    		
    		task.setKey(String.format("%s%s%s%s", subAccount, box, path, encKey));
    		pinnedManager.CheckUpdates(true);
    	}
		
		cancelImagesDownloading();

		return task;
    }
    
    /**
     * Tells whether a result still belongs to the current location by rebuilding the four-part key
     * from the model's fields; a task with no key is never valid. A listing started in box b at
     * /a/ stops matching once currentPath moves to /a/c/.
     */
    public boolean isValidFolderListTask(AOSTask _task) {
    	String key = _task.getKey();
    	
    	if (key != null)
    		return key.equals(String.format("%s%s%s%s", getCurrentSubAccountName(), currentBox, currentPath, encryptionKey));
    	else
    		return false;
    	
    }
    
    /**
     * Returns false only on a cellular link with Wi-Fi only on, or when roaming with sync in
     * roaming disabled; Wi-Fi, other link types and any exception from the helpers give true.
     */
    public boolean isConnectionEnabled() {
    	
    	boolean result = true;

		try {
			DeviceHelper DH = new DeviceHelper(context);
			ConnectionType type = DH.currentConnectionType();
			if (type == ConnectionType.CELL) {
				if (useWiFiOnly) {
					result = false;
				} else {
					NetworkUtilities NU = new NetworkUtilities(context);
					if(NU.isRoaming())
						if (disableSyncInRoaming) {
							result = false;
						}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return result;
	}

	/**
	 * With no current browser controller set, the browser counts as not pinned.
	 */
	public boolean isPinnedBrowser() {
    	return getCurrentFileBrowserController() != null ? getCurrentFileBrowserController().isPinnedBrowser() : false;
    }

	/**
	 * With a tab host, the first tab counts as the online browser; without one, any box other than
	 * the magic box does, and a null box never does.
	 */
	public boolean isOnlineBrowser() {
		boolean isOnlineBrowser = false;
		if (tabHost != null) {
			if (tabHost.getCurrentTab() == 0) {
				isOnlineBrowser = true;
			}
		}
		else if (getCurrentBox() != null && !getCurrentBox().equals(MagicBox)) {
			isOnlineBrowser = true;
		}
		
		return isOnlineBrowser;
	}

	/**
	 * Goes up one level: the path is shortened first, then the current folder item is dropped from
	 * the stack and the new top takes its place. With enableRefresh false no request is made and
	 * null is returned, which lets restoreFromHistory try its history first.
	 */
	public AOSTask PreviousFolderList(boolean enableRefresh) {
    	AOSTask task;
    	moveToPreviousFolder();
		
		currentFolders.remove(currentFolderItem);
    	
    	int cnt = currentFolders.size();
    			
    	if (cnt > 0)
			currentFolderItem = currentFolders.get(cnt - 1);
		else 
			currentFolderItem = null;
    	
    	if (enableRefresh) {
    		task = FolderList(false);
    	} else {
    		task = null;
    	}
    	
    	return task;
    	
    }

	/**
	 * Descends into _folder, but the stack receives selectedItem, so callers must select the
	 * folder before calling; the listing is then requested for the extended path.
	 */
	public AOSTask NextFolderList(AOSFilesystemObject _folder) {
		moveToNextFolder(_folder);
     	
		currentFolderItem = selectedItem;
    	currentFolders.add(currentFolderItem);

    	return FolderList(false);
    }
    
	/**
	 * In the pinned browser the item's own sub-account, box and path are used; in search mode the
	 * current box with the item's path; otherwise the current box and path. The item's name is
	 * appended unless it is the open folder itself, with a slash first in search mode, so path
	 * /docs/ with a.txt selected gives /docs/a.txt.
	 */
	public AOSTask FileProperties(){
    	
    	String subAccount = getCurrentSubAccountName(), box = null;
		StringBuilder path = null;
    	
    	if (isPinnedBrowser()) {
    		box = selectedItem.getBox();
    		subAccount = selectedItem.getSubAccount();
    		path = new StringBuilder(selectedItem.getPath());
    	}
    	else if (isSearchMode()) {
    		box = currentBox;
    		path = new StringBuilder(selectedItem.getPath());
    	}
    	else {
    		box = currentBox;
    		path = new StringBuilder(currentPath);
    	}
    	
		if (currentFolderItem != selectedItem) {
			if (isSearchMode()) {
				path.append("/");
			}
			
			path.append(selectedItem.getName());
		}
		
		Log.i(TAG, String.format("FileProperties(&s, %s, %s, %s)", subAccount, box, path.toString(), encryptionKey));
    	return manager.FileProperties(subAccount, box, path.toString(), encryptionKey);
    }
    
    public AOSTask FileProperties(String subAccount, String box, String path, String encKey){
    	
    	Log.i(TAG, String.format("FileProperties(%s, %s, %s, %s)", subAccount, box, path, encKey));
    	return manager.FileProperties(subAccount, box, path, encKey);
    }
     
    
    public AOSTask DownloadFile() {
    	return DownloadFile(null);
    }
    
    /**
     * Downloads the selected file into the cache directory under its own name; the source path is
     * the item's own path in search mode and currentPath otherwise.
     */
    public AOSTask DownloadFile(String fileVersion) {
    	String fileName = getSelectedItem().getName();
    	
    	File storagePath;
    	
    	if (isSearchMode()) {
    		storagePath = new File(getSelectedItem().getPath(), fileName);
    	}
    	else {
    		storagePath = new File(currentPath, fileName);
    	}
    	
    	File destinationPath = new File(manager.getCachePath(), fileName);
    	
		Log.i(TAG,
				String.format("DownloadFile(%s, %s, %s, %s, %s)", currentBox,
						storagePath.toString(), selectedItem.getVersion(),
						destinationPath.toString(), encryptionKey));

    	AOSTask task;
    			
		// Pinned files without a chosen version go through the pinned manager; with a chosen
		// version the manager fetches that version using the pinned file's own sub-account, box
		// and key.
		if (isPinnedBrowser()) {

			if (currentVersion == null) {
				task = pinnedManager.DownloadFile(this.selectedItem, encryptionKey);
			} else {
					// Size -1 is passed in versions preview; otherwise the selected item must be a
					// regular file for the cast.
					long size = -1;
					
					if (!isVersionsPreview) {
						size = ((AOSRegularFile)selectedItem).getSize();
					}
									
					task = manager.DownloadFile(selectedItem.getSubAccount(), selectedItem.getBox(), selectedItem.getPath() + selectedItem.getName(), currentVersion, destinationPath.toString(), size, ((AOSPinnedFile)selectedItem).getEncryptionKey(), null);
			}
    		
		} else {
			// Version order: currentVersion first, then the fileVersion argument, then the item's
			// own version.
			String version;
			if (currentVersion == null) {
				if (fileVersion != null) {
					version = fileVersion;
				} else {
					version = selectedItem.getVersion();
				}
			} else {
				version = currentVersion;
			}
			
			long size = -1;
			
			if (!isVersionsPreview) {
				size = ((AOSRegularFile)selectedItem).getSize();
			}
			
			task = manager.DownloadFile(getCurrentSubAccountName(), currentBox,  storagePath.toString(), version,
						destinationPath.toString(), size, encryptionKey, null);
		}
		
		return task;
    }
    
    public AOSTask DownloadPinnedFileDirectly(AOSPinnedFile fileObject) {
    	return pinnedManager.DownloadFileDirectly(fileObject);
    }
    
    public AOSTask DownloadPinnedFile(AOSFilesystemObject item, String encKey) {
    	return pinnedManager.DownloadFile(item, encKey);
    }
    
	public AOSTask DownloadFile(String subAccount, String box, String path,
			String version, String destination, long size,
			String encryptionKey, AOSProgressListener progressListener) {
    	
    	Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s, %s)", subAccount, box, path, version, destination, size, encryptionKey));

    	// The tag holds sub-account, box, path and version, so getActiveDownloadingTaskForFile can
    	// later find this task from the same four values.
    	FileFeederTaskHolder tag = new FileFeederTaskHolder(subAccount, box, path, version);
    
    	AOSTask task = manager.DownloadFile(subAccount, box, path, version, destination, size, encryptionKey, progressListener);
		task.setTag(tag);
		
		return task;
    }
    
	/**
	 * Looks up a running download by the same four values DownloadFile tags its tasks with.
	 */
	public AOSTask getActiveDownloadingTaskForFile(String subAccount,
			String box, String path, String version) {
    	
    	FileFeederTaskHolder tag = new FileFeederTaskHolder(subAccount, box, path, version);
    
    	return manager.getActiveDownloadingTaskForFile(tag);
    }
    
	public String getFileFromCache(String subAccount, String box, String path,
			String version, String destination, long size, String encryptionKey) {
    
    	return manager.getFileFromCache(subAccount, box, path, version, destination, size, encryptionKey);
    }

    public AOSTask DownloadImage(AOSRegularFile _file, int _width,
    	int _height, String _scale) {

    	return DownloadImage(_file, _width, _height, _scale, false);
    }
    
	/**
	 * Resolves the image location the same way as FileProperties and takes the key remembered for
	 * that box in keysManager, not the model's encryptionKey.
	 */
	public AOSTask DownloadImage(AOSRegularFile _file, int _width,
			int _height, String _scale, boolean enlarge) {
    	
    	String subAccount = getCurrentSubAccountName();
    	String box = null;
    	String path = null;
    			
    	boolean isPinnedBrowser = isPinnedBrowser();
    	
    	if (isPinnedBrowser) {
    		subAccount = _file.getSubAccount();
    		box = _file.getBox();
    		path = _file.getPath();
    	}
    	else if (isSearchMode()) {
    		box = getCurrentBox();
    		path = _file.getPath();
    	}
    	else {
    		box = getCurrentBox();
    		path = getCurrentPath();
    	}
    	
    	String encKey = keysManager.getKey(box);
		
    	File storagePath;

		storagePath = new File(path, _file.getName());
		
		AOSTask  task = null;
		
		// The dedup key covers location, size, scale and enlarge but not version, so the same
		// image at the same size is requested once until the queue is cleared; a repeat returns
		// null.
		String key = String.format("DownloadImage(%s, %s, %s, %s, %s, %s, %s)", subAccount, box, storagePath.toString(), _width, _height, _scale, enlarge);
		
    	Log.i(TAG, key);
		
		if (downloadImageTasks.contains(key))
			return task;
		else
			downloadImageTasks.add(key);
		
    	task = manager.DownloadImage(subAccount, box, storagePath.toString(), _width, _height, _scale, _file.getVersion(), isPinnedBrowser, enlarge, encKey);
    	
    	return task;
    }
    
	/**
	 * Requests an image for an explicit location; persist is passed where the other overload
	 * passes the pinned flag, and a repeated key returns null without a request.
	 */
	public AOSTask DownloadImage(String subAccount, String box, String path,
			String name, String version, int _width, int _height,
			String _scale, boolean persist, boolean enlarge) {

		File storagePath = new File(path, name);

		AOSTask task = null;

		String key = String.format(
				"DownloadImage(%s, %s, %s, %s, %s, %s, %s)", subAccount, box,
				storagePath.toString(), _width, _height, _scale, enlarge);

		Log.i(TAG, key);
		
		if (downloadImageTasks.contains(key)) {
			Log.i(TAG, "DownloadImage task in queue " + key);
		} else {
			//Add task to list
			downloadImageTasks.add(key);
			
			String encKey = keysManager.getKey(box);
			
			task = manager.DownloadImage(subAccount, box,
					storagePath.toString(), _width, _height, _scale, version,
					persist, enlarge, encKey);
		}
		
		return task;
	}
    
    /**
     * Resolves the location like DownloadImage but with no search branch: outside the pinned
     * browser the current box and path are used.
     */
    public String getFileFromCache (AOSRegularFile _file, int _width,
        	int _height, String _scale, boolean enlarge) {
    	String subAccount = getCurrentSubAccountName();
    	String box = null;
    	String path = null;
    			
    	boolean isPinnedBrowser = isPinnedBrowser();
    	
    	if (isPinnedBrowser) {
    		subAccount = _file.getSubAccount();
    		box = _file.getBox();
    		path = _file.getPath();
    	}
    	else {
    		box = getCurrentBox();
    		path = getCurrentPath();
    	}
    	
    	File storagePath = new File(path, _file.getName());
		
    	return manager.getFileFromCache(subAccount, box, storagePath.toString(), _width, _height, _scale, _file.getVersion(), isPinnedBrowser, enlarge, keysManager.getKey(box));    			
    }
    
    /**
     * Passes the absolute form of path plus name, where the other overloads pass the path as
     * built.
     */
    public String getFileFromCache(String _subAccount, String _box, String _path,
    		String _name, String version, boolean _isPinnedBrowser, int _width,
    		int _height, String _scale, boolean enlarge) {
    	File storagePath = new File(_path, _name);

    	return manager.getFileFromCache(_subAccount, _box, storagePath.getAbsolutePath(), 
    			_width, _height, _scale, version, _isPinnedBrowser, enlarge, keysManager.getKey(_box));    			
    }
    
    public AOSTask CheckUpdates(String _json) {
    	return manager.CheckUpdates(_json);
    }
    
    /**
     * The task key uses the same four-part format as isValidFolderListTask, so results for an old
     * location can be told apart.
     */
    public AOSTask Search(String pattern) {
    	AOSTask task = manager.Search(getCurrentSubAccountName(), currentBox, currentPath, pattern);
    	
    	task.setKey(String.format("%s%s%s%s", getCurrentSubAccountName(), currentBox, currentPath, encryptionKey));
    	
    	return task;
    }
    
    public AOSTask Search(String subAccount, String box, String path, String pattern) {
		return manager.Search(subAccount, box, path, pattern);
	}
    
	/**
	 * In multi-selection every selected regular file is toggled: pinned ones are unpinned, others
	 * pinned under the current location, and selected folders are skipped. In single selection the
	 * selected item is pinned under the current location, or under its own stored location in the
	 * pinned browser.
	 */
	public void Pin() {

		if (listAdapter.isMultiselectionMode()) {
			
			for (FileListAdapter.SelectedItem item : this.fileList) {
				if (item.selected && item.item instanceof AOSRegularFile) {
					
					if (isPinned(item.item)) {
						pinnedManager.UnPin(item.item);
					}
					else {
						pinnedManager.Pin(item.item, getCurrentSubAccountName(),
								getCurrentBox(), getCurrentBoxDisplayName(),  getCurrentPath(), getEncryptionKey());
					}
				}
			}
		}
		else {
			String subAccount = getCurrentSubAccountName();
			String box = getCurrentBox();
			String boxDisplayName = getCurrentBoxDisplayName();
			String path = getCurrentPath();
			String encKey = getEncryptionKey();
			
			if (isPinnedBrowser()) {
				if (selectedItem instanceof AOSPinnedFile) {
					AOSPinnedFile file = (AOSPinnedFile)selectedItem;
					subAccount = file.getSubAccount();
					box = file.getBox();
					boxDisplayName = file.getBoxDisplayName();
					path = file.getPath();
					encKey = file.getEncryptionKey();
				} else if (selectedItem instanceof AOSPinnedFolder) {
					AOSPinnedFolder folder = (AOSPinnedFolder)selectedItem;
					subAccount = folder.getSubAccount();
					box = folder.getBox();
					boxDisplayName = folder.getBoxDisplayName();
					path = folder.getPath();
					// When the pinned folder is the open folder, its name is added so the parent
					// step below lands back on its own path: folder path /a/ with name b gives
					// /a/b/, then /a/.
					if (getCurrentFolderItem() == getSelectedItem()) {
						path += getSelectedItem().getName() + "/";
					}
					encKey = folder.getEncryptionKey();
				}
	    		
			}
			
			// Pinning the open folder stores it under its parent: path /docs/sub/ becomes /docs
			// and then /docs/.
			if (getCurrentFolderItem() == getSelectedItem()) {
				File dir = new File(path);
				path = dir.getParent();
				if (!path.endsWith("/")) {
					path = path.concat("/");
				}
			}
			
	    	pinnedManager.Pin(selectedItem, subAccount,
				box, boxDisplayName,  path, encKey);
		}
	}
    
	public void Pin(AOSFilesystemObject _item, String _subAccount,
			String _box, String _boxDisplayName, String _path,
			String _encKey) {
    	pinnedManager.Pin(_item, _subAccount, _box, _boxDisplayName, _path, _encKey);
    }

    public void UnPin() {
    	pinnedManager.UnPin(selectedItem);
    }

    public void UnPin(String subAccount, String box, String path,
			String name, String version) {
    	pinnedManager.UnPin(subAccount, box, path, name, version);
    }

    public void onFileOpen(String _subAccount, String _box, String _path, String _serverVersion,
    	String _localPath, Date _localVersion, long _size) {
    	
    }

    public boolean isPinned() {
    	return pinnedManager.isPinned(selectedItem);
    }

	public boolean isPinned(AOSFilesystemObject _item) {
		return pinnedManager.isPinned(_item);
	}
    
	public boolean isPinned(String subAccount, String box, String path,
			String name) {
    	return pinnedManager.isPinned(subAccount, box, path, name);
    }

    public boolean isPresent(FileBrowserController fbController, AOSFilesystemObject _item) {
    	return pinnedManager.isPresent(fbController, _item);
    }

    public boolean isExist(FileBrowserController fbController,  AOSFilesystemObject _item) {
    	return pinnedManager.isExist(fbController, _item);
    }
    
    public boolean isPresent(AOSFilesystemObject _item, String _subAccount,
			String _box, String _path) {
    	return pinnedManager.isPresent(_item, _subAccount, _box, _path);
    }

    public boolean isExist(AOSFilesystemObject _item, String _subAccount,
    		String _box, String _path) {
    	return pinnedManager.isExist(_item, _subAccount, _box, _path);
    }
    
	public void setVersion(String subAccount, String box, String path, String name, String version) {
    	pinnedManager.setVersion(subAccount, box, path, name, version);
    }

    public void setCurrentVersion(String subAccount, String box, String path,
    		String name, String currentVersion) {
    	pinnedManager.setCurrentVersion(subAccount, box, path, name, currentVersion);
    }
    
    public void setPinnedFileLastBackup(String subAccount, String box, String path, String name, Date lastBackup) {
    	pinnedManager.setLastBackup(subAccount, box, path, name, lastBackup);
    }
    
    public void setPinnedFileModified(String subAccount, String box, String path, String name, Date modified) {
    	pinnedManager.setModified(subAccount, box, path, name, modified);
    }

    public void setPinnedFileSize(String subAccount, String box, String path, String name, long size) {
    	pinnedManager.setSize(subAccount, box, path, name, size);
    }
    
    public void setVersionForUpdate(String subAccount, String box, String path,
			String name, String version) {
    	pinnedManager.setVersionForUpdate(subAccount, box, path, name, version);
    }

    public String getVersion(String subAccount, String box, String path, String name) {
    	return pinnedManager.getVersion(subAccount, box, path, name);
    }

	/**
	 * Extends currentPath by one folder: pinned folders add their local name, search results
	 * replace the path with the item's path, and anything else adds its name, so / with folder
	 * docs gives /docs/.
	 */
	public void moveToNextFolder(AOSFilesystemObject _folder) {
		 Log.d(TAG, String.format("moveToNextFolder currentPath = %s", currentPath));
		
		 if (_folder instanceof AOSPinnedFolder) {
	    	 currentPath += ((AOSPinnedFolder)_folder).getLocalName() + "/";
	     } else if(_folder instanceof AOSSearchFolder) {
	    	 currentPath = _folder.getPath() + "/";
	     } else if(_folder instanceof AOSSearchFile) {
	    	 currentPath = _folder.getPath() + "/";	    	 
	     }
		 else {
	    	 currentPath += _folder.getName() + "/";  
	     }
		 
		 Log.d(TAG, String.format("moveToNextFolder nextPath = %s", currentPath));
    }
	
	
	 /**
	  * Cuts the last segment from currentPath and names the folder after the new last one:
	  * /docs/sub/ becomes /docs/ in folder docs, and /docs/ becomes / named after the box, or the
	  * pinned label in the pinned browser. The root itself has no parent, so callers must not go
	  * up from /.
	  */
	 public void moveToPreviousFolder() {
		 Log.d(TAG, String.format("moveToPreviousFolder() currentPath = %s", currentPath));
		
		 File parent = new File(currentPath);
		 File file = parent.getParentFile();
		 
		 currentPath = file.getPath();
		 
		 Log.d(TAG, String.format("moveToPreviousFolder() parentPath = %s", currentPath));
		 
		 // The root keeps its single slash; every other path regains the trailing slash that File
		 // drops.
		 if (!currentPath.equals(OnlineRootPath)) {
			 currentPath += "/";
		 }
		 
		 currentFolder = file.getName();
		 
		 if (currentFolder.equals("")) {
			 currentFolder = currentBox;
			 
			 if (isPinnedBrowser()) {
				 currentFolder = context.getString(R.string.pinned);
			 }
		 }
		 
		 Log.d(TAG, String.format("moveToPreviousFolder() prevPath = %s", currentPath));
		 Log.d(TAG, String.format("moveToPreviousFolder() currentFolder = %s", currentFolder));
    }

	/**
	 * Copies the stored settings into the model and the manager and, when the current network is
	 * no longer allowed, pauses transfers.
	 */
	public void refreshSettings() {
		
		Log.w(TAG, "Refresh settings");
		
		setUseWiFiOnly(preferences.getBoolean("UseWiFiOnly", false));
		
		Log.w(TAG, "UseWiFiOnly = " + useWiFiOnly);
		
		setDisableSyncInRoaming(preferences.getBoolean("DisableSyncInRoaming", false));
		
		Log.w(TAG, "DisableSyncInRoaming = " + preferences.getBoolean("DisableSyncInRoaming", false));
    	
		if(preferences.getBoolean("ListFoldersFirst", false))
			setFolderSortMode(FolderSortModes.FOLDERFIRST);
		else
			setFolderSortMode(FolderSortModes.ALPHABETICALLY);
		
		Log.w(TAG, "ListFoldersFirst = " + preferences.getBoolean("ListFoldersFirst", false));
    	
    	if(preferences.contains("CacheSize")) {
    		// CacheSize is stored in megabytes and converted to bytes in a long: 1024 becomes
    		// 1073741824.
    		long cacheSize = preferences.getInt("CacheSize", 1024);
    		
    		cacheSize *= 1024 * 1024;
    		
    		setCacheSize(cacheSize);
    		Log.w(TAG, "CacheSize = " + preferences.getInt("CacheSize", 1024));
    	}
    	
    	if (!isConnectionEnabled()) {
    		pauseFileTransfers();
    	}
	}
    
	private void pauseFileTransfers() {
		
		// only the file preview is closed; pinned downloads are stopped below
		if(filePreviewActivity != null) {
			filePreviewActivity.onBackPressed();
			
			AppHelper.showMessage(filePreviewActivity, R.string.connect_to_wifi);
			
		}
		
		pinnedManager.stopDownloadingPinnedFiles();
	}

	public void clearCache() {
		 manager.clearCache();
	 }
	 
	public void clearUnpinned() {
		pinnedManager.ClearUnpinned();
	}
	
	/**
	 * Runs on the model's thread: aborts everything, marks the session logged out, then turns the
	 * connection flag off and on so setConnection sees an offline-to-online change and logs in
	 * again with the stored credentials, even if the flag was already true.
	 */
	public void onNetworkConnected() {
		Log.i(TAG, "httpC onNetworkConnected");
		
		handler.post(new Runnable() {
			public void run() {
				
				manager.abortAllTasks();
				setLoggined(false);
				setConnection(false);
				setConnection(true);
				
		    	// isConnection is true here after the calls above; the browsers are refreshed, the
		    	// online one only if the storage browser was opened, and otherwise the box list
		    	// activity.
		    	if (isConnection()) {
					magicBrowserController.listRefresh(false, true);
					
					pinnedBrowserController.listRefresh(false, true);
					
					if (isStorageBrowserStarted()) {
						onlineBrowserController.listRefresh(false, true);
					}
					else {
						Activity browser = getOnlineBrowser();
						if (browser instanceof BoxListActivity) {
							((BoxListActivity)browser).refreshData();
						}
					}
					
					setConnection(true);
		    	}
				pinnedManager.DownloadPinnedFiles(false);
			}
		});
	}
	
	/**
	 * Aborts tasks, closes connections and marks the session logged out before clearing the
	 * connection flag, which puts the browsers into the no-connection state.
	 */
	public void onNetworkDisconnected() {
		Log.i(TAG, "httpC onNetworkDisconnected");
		
		handler.post(new Runnable() {
			public void run() {
				
				manager.abortAllTasks();
				
				manager.shutdownConnections(); //disconnect sockets
				
				setLoggined(false);
				
				setConnection(false);
			}
		});
	}
	
    /**
     * Receives every finished task from both managers. It settles login state first, then sets the
     * connection flag or starts a relogin or sign-out from the task's error, notes box changes,
     * and finally hands the result to the listeners chosen by the task's kind. Being synchronized,
     * results are handled one at a time; setUpMagicBox calls back in with a built task, which
     * Java's reentrant locks allow.
     */
    @Override
    public synchronized void taskCompleted(AOSTask _task)  {
	    	if(_task == null) {
	    		Log.e(TAG, String.format("taskCompleted null"));
	    		return;
	    	}
	    	
	    	Log.i(TAG, String.format("taskCompleted %s", _task.kind()));
	    	
	    	if ("login".equals(_task.kind())) {
				
	    		Log.w(TAG, "httpC Login task finished.");
	    		
				currentLoginTask = null;
				
				AOSObject data =_task.dataObject();
				
				if (data != null) {
					// Only the exact message Login success marks the session as logged in.
					if (data.getMessage().equals("Login success")) {
						setLoggined(true);
					}
				}
				
	    	}
	    	
	    	if (_task.error() != null) { // task have error
	    		
	        	// Connection or parsing errors mark the app offline and schedule a logout before
	        	// the next login, except for file downloads and update checks, whose failures
	        	// leave the state alone.
	        	if (isNoConnectionError(_task.error()) && !"downloadfile".equals(_task.kind()) && !"checkupdates".equals(_task.kind())) { //Connection problem
	        		Log.e(TAG, "No connection");
	        		
	        		Log.w(TAG, "Logined false in taskCompleted");
	        		
	        		setConnection(false);
	        		setLoggined(false);
	        		
	        		setLogoutBeforeLogin(true);
				}
	        	else if (isNotLoginnedError(_task.error())) { // Not loggined user
	        		// Each not-logged-in error posts a relogin with the stored credentials, and
	        		// every third one also marks the app offline and resets the count: with a
	        		// count of 2, a further error makes it 3, goes offline and resets it to 0.
	        		loginAttemptsCount ++;
	        		
	        		Log.e(TAG, "User not logined");
	        		
	        		setLoggined(false);
	        		
	        		if (loginAttemptsCount >= 3) {
	        			Log.e(TAG, "No connection");
	        			
	        			setConnection(false);
	        			
	        			loginAttemptsCount = 0;
	        		}
	        		
	        		getHandler().post(new Runnable() {
						
						public void run() {
							Log.w(TAG, "RELOGIN " + loginAttemptsCount);
							
							SharedPreferences preferences = getAppPrefs();
							
							Login(preferences.getString("Login", ""), preferences.getString("Password", ""));
						}
					});
	        	}
	        	else if ( isLoginFailedError( _task.error() ) ) {
	        		  // Rejected credentials force a sign-out that keeps the saved login, unless
	        		  // there is no current activity or the login screen is already showing.
	        		  if ( getCurrentActivity() != null 
	        			  &&  !( getCurrentActivity() instanceof LoginActivity ) ) {
	        			  signOut( false );
	        		  }
	        	}
	        	else if ("folderlist".equals(_task.kind()) && isPinnedBrowser() && !isConnection()) {
	        		setConnection(false);
	        	} else {
					setConnection(true);
				}

			} else { //task finished successfully
				// Success marks the app online, except that pinned browsing while offline stays
				// offline.
				if (isPinnedBrowser() && !isConnection()) {
					setConnection(false);
				} else {
					setConnection(true);
				}
			}
	    	
	    	// A task naming a new box moves the force-renew timestamp: after a task in box a, one
	    	// in box b updates it, and a task without a box resets lastTaskBoxName to null, so the
	    	// next boxed task updates it again.
	    	if (_task.getBoxName() != null && !_task.getBoxName().equals(lastTaskBoxName)) {
	    		setForceRenewTimestamp(new Date());
	    	}
	    	
	    	lastTaskBoxName = _task.getBoxName();
	    	
    		// An exception from a listener is caught and printed here, so it does not propagate
    		// back into the manager.
    		try {
		    	if ("login".equals(_task.kind())) {
		    		
		    		Log.w(TAG, "Login task already started.");
		    		
		    		currentLoginTask = null;
		    		
		    		setForceRenewTimestamp(new Date());
		    		
		    		callLoginListeners(_task);
		    		
		    	} else if ("autologin".equals(_task.kind())) {
		    		callAutoLoginListeners(_task);
		    	} else if ("account data".equals(_task.kind())) {
		    		callSubAccountListeners(_task);
	    		} else if ("boxlist".equals(_task.kind())) {
	    			// Box lists keyed as the magic box lookup first feed a built folder result to
	    			// the magic browser, then go to the storage listeners.
	    			setUpMagicBox(_task);
			    	callStorageListeners(_task);
			    } else if ("folderlist".equals(_task.kind())) {
		    		callFolderUpdateListeners(_task);
		    		
		    		if (_task.error() == null && isFirstLogin) {
		    			isFirstLogin = false;
		    		}
			    } else if ("fileproperties".equals(_task.kind())) {
			    	callPropertiesListeners(_task);
			    } else if ("copylinks".equals(_task.kind())) {
			    	callLinkObtainedListeners(_task);
			    } else if ("downloadfile".equals(_task.kind())) {
			    	
			    	callFileDownloadedListeners(_task);
			    	
			    } else if ("downloadimage".equals(_task.kind())) {
			    	
					callImageDownloadedListeners(_task);
					
				} else if ("checkupdates".equals(_task.kind())) {
					callUpdateListeners(_task);
				} else if ("newfolder".equals(_task.kind())) {
					callNewFolderListeners(_task);
				} else if ("delete".equals(_task.kind())) {
					callDeleteListeners(_task);
				} else if ("putfile".equals(_task.kind())
						|| ("backupfile".equals(_task.kind()) && _task.error() != null)) {
					// Uploads report to the new-folder listeners; backups only do so when they
					// failed.
					callNewFolderListeners(_task);
				} else if ("search".equals(_task.kind())) {
					callSearchUpdateListeners(_task);
				} else if ("share".equals(_task.kind())) {
					callSharedListeners(_task);
				} else if ("unshare".equals(_task.kind())) {
					callUnSharedListeners(_task);
				} else if ("push".equals(_task.kind())) {
					// Push results are only logged; a new push request follows each finished one.
					Log.i("PUSH", "PUSH");
					Log.i("PUSH", "PUSH");
					Log.i("PUSH", "PUSH");
					
					if (_task.error() != null) {
						Log.i("PUSH", _task.error().getType().name());
						Log.i("PUSH", _task.error().getMessage());
					} else{
						Log.i("PUSH", ((StorageServiceFeederTask)_task).getUri().toString());
						
						if (_task.dataObject() != null) {
							Log.i("PUSH", _task.dataObject().getMessage());
						}
					}
					
					Log.i("PUSH", "PUSH");
					Log.i("PUSH", "PUSH");
					Log.i("PUSH", "PUSH");
					//Next Push request
					manager.GetPush();
				}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		
    	} 
    
    /**
     * Sub-account data goes to the storage listeners through AccountDataUpdated.
     */
    private void callSubAccountListeners(AOSTask _task) {
    	Log.d(TAG, "storageListeners.size = " + storageListeners.size());
    	synchronized(storageListeners) {
    		
    		for(AOSStorageListener listener : storageListeners) {
    			if(listener != null)
    				listener.AccountDataUpdated(_task);
    		}
    	}
	}

	/**
	 * Reloads the default preferences if they were lost; returns null if that fails.
	 */
	public SharedPreferences getAppPrefs() {
		try {
			if (preferences == null) {
				preferences = getDefaultAppPrefs(context);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAppPrefs() - getting default preferences crashed");
			
			e.printStackTrace();
			
			return null;
		}
    	
    	return preferences;
    }
    
    /**
     * Created on first use and reused afterwards.
     */
    public DeviceHelper getDeviceHelper() {
    	
    	if (deviceHelper == null) {
    		
    		deviceHelper = new DeviceHelper(context);
	    }
    	
    	return deviceHelper;
    }
    
    public static SharedPreferences getDefaultAppPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
    
	public void refreshStorageDataPreff(AOSStorage storage) {
	}
    
    /**
     * Acts only on tasks keyed MagicFolderList and turns each into a built folderlist task for the
     * magic browser controller, keyed to the magic box root and fed back through taskCompleted.
     * Connection and not-logged-in errors are carried over as they are; any other error, and a
     * successful lookup, produce a Box not found service error with code 5 marked interactive.
     */
    private void setUpMagicBox(AOSTask _task) {
    	if (_task != null && "MagicFolderList".equals(_task.getKey())) {
    	
		Log.w(TAG, "MAGIC BOX search in box list");
		
		if (_task.error() != null) {
			if ("MagicFolderList".equals(_task.getKey())) { // just magicbox re-build tasks
				// Connection and "not logged in" errors pass through unchanged, so the relogin and
				// offline handling in taskCompleted applies to them.
				if (isNoConnectionError(_task.error()) || isNotLoginnedError(_task.error())) {
					StorageServiceFeederTask ssft = new StorageServiceFeederTask();
			    	ssft.setError(_task.error());
			    	// The key joins the magic box, /SYNC:/ and the text null, giving mb/SYNC:/null
			    	// for box mb.
			    	ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
			    	ssft.setKind("folderlist");
			    	ssft.setSender(magicBrowserController);
			    	
			    	taskCompleted(ssft);
				} else {
					StorageServiceFeederTask ssft = new StorageServiceFeederTask();
			    	AOSServiceError error = new AOSServiceError();
			    	error.setCode(5);
			    	error.setMessage("Box not found");
			    	error.setDescription("Box not found");
			    	error.setInteractive(true);
			    	error.setName("Box not found");
			    	AOSError taskError = AOSError.aosServiceError(error);
			    	ssft.setError(taskError);
			    	ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
			    	ssft.setKind("folderlist");
			    	ssft.setSender(magicBrowserController);
			    	
			    	taskCompleted(ssft);
				}
			}
			
		} else {// BoxList task not with errors
			AOSStorage storage = (AOSStorage)_task.dataObject();
			
			if ("MagicFolderList".equals(_task.getKey())) {
				StorageServiceFeederTask ssft = new StorageServiceFeederTask();
		    	AOSServiceError error = new AOSServiceError();
		    	error.setCode(5);
		    	error.setMessage("Box not found");
		    	error.setDescription("Box not found");
		    	error.setInteractive(true);
		    	error.setName("Box not found");
		    	AOSError taskError = AOSError.aosServiceError(error);
		    	ssft.setError(taskError);
		    	ssft.setKey(String.format("%s%s%s", MagicBox, MagicRootPath, null));
		    	ssft.setKind("folderlist");
		    	ssft.setSender(magicBrowserController);
		    	
		    	taskCompleted(ssft);
			}
		}
		
    	} 
	}
    
    public boolean isMagicBox(String box) {
		return false;
	}

	public void addAuthListener(AOSAuthListener _listener) {
		Log.d(TAG, String.format("addAuthListener adding  size = %d", authListeners.size()));
           addListener(authListeners, _listener);
    }
    
    public void removeAuthListener(AOSAuthListener _listener) {
    	Log.d(TAG, String.format("removeAuthListener removing  size = %d", authListeners.size()));
           removeListener(authListeners, _listener);
    }
    
    public void addAutoLoginListener(AOSAutoLoginListener _listener) {
    	Log.d(TAG, String.format("addAutoLoginListener adding  size = %d", autoLoginListeners.size()));
    	addListener(autoLoginListeners, _listener);
    }
    
    public void removeAutoLoginListener(AOSAutoLoginListener _listener) {
    	Log.d(TAG, String.format("removeAotoLoginListener removing  size = %d", autoLoginListeners.size()));
    	removeListener(autoLoginListeners, _listener);
    }
    
    public void addStorageListener(AOSStorageListener _listener) {
    	Log.d(TAG, String.format("addStorageListener adding  size = %d", storageListeners.size()));
       addListener(storageListeners, _listener);
    }

	public void removeStorageListener(AOSStorageListener _listener) {
		Log.d(TAG,
				String.format("removeStorageListener removing  size = %d",
						storageListeners.size()));
		removeListener(storageListeners, _listener);
	}
    
    public void addFolderListener(AOSFolderListener _listener) {
    	Log.d(TAG, String.format("addFolderListener adding  size = %d", folderListeners.size()));
           addListener(folderListeners, _listener);
    }
    
    public void removeFolderListener(AOSFolderListener _listener) {
    	Log.d(TAG, String.format("removeFolderListener removing  size = %d", folderListeners.size()));
           removeListener(folderListeners, _listener);
    }
    
    public void addPropertiesListener(AOSPropertiesListener _listener) {
    	Log.d(TAG, String.format("addPropertiesListener adding  size = %d", propertiesListeners.size()));
           addListener(propertiesListeners, _listener);
    }
    
    public void removePropertiesListener(AOSPropertiesListener _listener) {
    	Log.d(TAG, String.format("removePropertiesListeners removing  size = %d", propertiesListeners.size()));
           removeListener(propertiesListeners, _listener);
    }
    
    public void addUpdateListener(AOSUpdateListener _listener) {
    	Log.d(TAG, String.format("addUpdateListener adding  size = %d", updateListeners.size()));
           addListener(updateListeners, _listener);
    }
    
    public void removeUpdateListener(AOSUpdateListener _listener) {
    	Log.d(TAG, String.format("removeUpdateListeners removing  size = %d", updateListeners.size()));
           removeListener(updateListeners, _listener);
    }

    public void addNewFolderListener(AOSNewFolderListener _listener) {
    	Log.d(TAG, String.format("addNewFolderListener adding  size = %d", newFolderListeners.size()));
           addListener(newFolderListeners, _listener);
    }
    
    public void removeNewFolderListener(AOSNewFolderListener _listener) {
    	Log.d(TAG, String.format("removeNewFolderListeners removing  size = %d", newFolderListeners.size()));
           removeListener(newFolderListeners, _listener);
    }

    public void addSharingListener(AOSSharingListener _listener) {
    	Log.d(TAG, String.format("addSharingListener adding  size = %d", sharingListeners.size()));
           addListener(sharingListeners, _listener);
    }
    
    public void removeSharingListener(AOSSharingListener _listener) {
    	Log.d(TAG, String.format("removeSharingListeners removing  size = %d", sharingListeners.size()));
           removeListener(sharingListeners, _listener);
    }
    
    /**
     * Persists the box under AppBox; code that assigns currentBox directly, such as FolderList or
     * the browsing mode switches, does not update that preference.
     */
    public void setCurrentBox(String _boxname){
    	currentBox = _boxname;
    	
    	SharedPreferences.Editor editor = preferences.edit();  
    	editor.putString("AppBox", currentBox);
    	editor.commit();
    }
    
    public String getCurrentBox(){
    	return currentBox;
    }

	public void setCurrentBoxDisplayName(String currentBoxDisplayName) {
		this.currentBoxDisplayName = currentBoxDisplayName;
	}

	public String getCurrentBoxDisplayName() {
		return currentBoxDisplayName;
	}
    
	public void setCurrentOnlineBoxDisplayName(String currentOnlineBoxDisplayName) {
		this.currentOnlineBoxDisplayName = currentOnlineBoxDisplayName;
	}

	public String getCurrentOnlineBoxDisplayName() {
		return currentOnlineBoxDisplayName;
	}
	
    /**
     * Persists the path under AppPath; moveToNextFolder and moveToPreviousFolder change
     * currentPath directly and do not.
     */
    public void setCurrentPath(String _path){
    	currentPath = _path;
    	
    	SharedPreferences.Editor editor = preferences.edit();  
    	editor.putString("AppPath", currentPath);
    	editor.commit();
    }

	public void setCurrentFolder(String currentFolder) {
		this.currentFolder = currentFolder;
	}

	public String getCurrentFolder() {
		return currentFolder;
	}
    
	public void setSelectedItem(AOSFilesystemObject  _selectedItem){
    	selectedItem = _selectedItem;
    }
    
	public AOSFilesystemObject getSelectedItem(){
    	return selectedItem;
    }
    
    public String getCurrentPath(){
    	return currentPath;
    }

    public void setUseWiFiOnly(boolean _flag) {
		this.useWiFiOnly = _flag;
		manager.setUseWiFiOnly(_flag);
	}
    
    public void setDisableSyncInRoaming(boolean _flag) {
		this.disableSyncInRoaming = _flag;
		manager.setDisableSyncInRoaming(_flag);
	}
    
    public void setFolderSortMode(FolderSortModes folderSortMode) {
		this.folderSortMode = folderSortMode;
	}

	public FolderSortModes getFolderSortMode() {
		return folderSortMode;
	}

	/**
	 * commit writes synchronously, so the stage is stored before this returns.
	 */
	public void setState(int state) {
		
		this.state = state;
		
		Log.w("set App state", this.state  + "");
		
		SharedPreferences.Editor editor = preferences.edit();  
		editor.putInt("AppState", state);  
		editor.commit();
		
	}
	
	public int getState(){
		Log.w("get App state", this.state  + "");
		return state;
	}
	
	public List<AOSBox> getBoxesList(){

		return boxesList;
	}
	
	public String getCurrentSubAccountName() {
		return manager.getCurrentSubAccountName();
	}
	
	/**
	 * put storage object to local storage cache
	 */
	public void storeStorage(AOSStorage storage) {
		// Stores a clone keyed by the current sub-account, replacing any earlier snapshot for it.
		storageCache.put(getCurrentSubAccountName(), storage.clone());
    }
	
	/**
	 * Throws without a current sub-account, and returns 0 when no snapshot has been stored for it
	 * yet.
	 */
	public long getStorageFreeSpace() {
		
		if (getCurrentSubAccount() == null) {
			throw new InvalidParameterException("No currentSubAccount.");
		}
		
		AOSStorage storage = storageCache.get(getCurrentSubAccountName());
		return storage != null ? storage.FreeSpace : 0;
	}
	
	public long getStorageSize() {
		if (getCurrentSubAccount() == null) {
			throw new InvalidParameterException("No currentSubAccount.");
		}
		AOSStorage storage = storageCache.get(getCurrentSubAccountName());
		return storage != null ? storage.Size : 0;
	}

	/**
	 * retrive box list for current sub account
	 */
	public List<AOSBox> getPreviousBoxesListForSubAccount() {
		
		if (getCurrentSubAccount() == null) {
			throw new InvalidParameterException("No currentSubAccount.");
		}
		
		List<AOSBox> boxes = null;
		
		AOSStorage storage = storageCache.get(getCurrentSubAccountName());
		
		// Boxes from the stored snapshot, or null when there is no snapshot.
		boxes = storage != null ? storage.Boxes : null;
		
		return boxes;
	}
    
	public void setFileList(List<FileListAdapter.SelectedItem> fileList) {
		this.fileList = fileList;
	}

	public List<FileListAdapter.SelectedItem> getFileList() {
		return fileList;
	}

	public void setFileListMode(int fileListMode) {
		this.fileListMode = fileListMode;
	}

	public int getFileListMode() {
		return fileListMode;
	}

	public void setCurrentFolderItem(AOSFilesystemObject currentFolderItem) {
		this.currentFolderItem = currentFolderItem;
	}

	public AOSFilesystemObject getCurrentFolderItem() {
		return currentFolderItem;
	}

	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}

	public int getSelectionMode() {
		return selectionMode;
	}
	
	public void setCacheSize(long _size) {
		manager.setCacheSize(_size);
	}
	
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getEncryptionKey() {
		return this.encryptionKey;
	}

	public void setCurrentVersion(String _currentVersion) {
		currentVersion = _currentVersion;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}
	
	public  String getCachePath () {
		return manager.getCachePath ();
	}
	
	public  String getPinnedPath () {
		return pinnedManager.getPinnedDir ();
	}
	
	/**
	 * Cache size in bytes from the CacheSize preference in megabytes, 1024 when unset: 1024 MB
	 * gives 1073741824 bytes.
	 */
	private long getCacheSize(){
		long cacheSize = 1024;
		if (this.preferences.contains("CacheSize"))
			cacheSize = preferences.getInt("CacheSize", (int)cacheSize);
		cacheSize *= 1024 * 1024;
		Log.d(TAG, "getCacheSize() "+cacheSize);
		return cacheSize;
	}
    
    /**
     * Paths drop the leading slash and use backslashes, then are URL-encoded with spaces as %20:
     * /docs/ with my file.txt selected gives docs%5Cmy%20file.txt. Folders go into FOLDER_LIST and
     * other items into FILE_LIST; with nothing selected the result is null.
     */
    private String getSelectedItemsJSON(){
    	
    	JSONObject json = new JSONObject();
    	JSONArray folders = new JSONArray();
    	JSONArray files = new JSONArray();
    	String path = currentPath.substring(1).replace("/", "\\");
    	
    	String fullPath;
    	
    	if (selectionMode == SINGLE_SELECTION) {
    		fullPath = path;
    		
    		// Pinned and search items carry their own path, which gets a trailing backslash so the
    		// name can follow.
    		if (isPinnedBrowser() || isSearchMode()) {
    			fullPath = selectedItem.getPath().substring(1).replace("/", "\\");
    			
    			if(!fullPath.endsWith("\\"))
    				fullPath = new StringBuilder(fullPath).append("\\").toString();
			}
    		
    		// The open folder itself is sent by its path alone.
    		if (currentFolderItem != selectedItem)
    			fullPath += selectedItem.getName();
    		
    		fullPath = URLEncoder.encode(fullPath).replace("+", "%20");
    		
    		if (selectedItem instanceof AOSFolder) {
    	    	folders.put(fullPath);
    		}
    		else {
    			files.put(fullPath);
    		}
		}
    	else if (selectionMode == MULTIPLE_SELECTION) {
    		
    		// Multiple selection uses the current path plus each flagged entry's name.
    		for (FileListAdapter.SelectedItem item : fileList) {
				if (item.selected) {
		        	fullPath = path + item.item.getName();
		        	
		        	fullPath = URLEncoder.encode(fullPath).replace("+", "%20");
    	    		
		        	if (item.item instanceof AOSFolder) {
		        		folders.put(fullPath);
		        	}
		        	else {
		        		files.put(fullPath);
		        	}
				}
			}
		}
    	
    	String result = null;
    	
    	if (files.length() == 0 && folders.length() == 0) {
    		result = null;
    	}
    	else {
	    	try {
	    		json.put("FOLDER_LIST", folders);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
	    	
	    	try {
	    		json.put("FILE_LIST", files);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
	        
	        Log.d(TAG, "getSelectedItemsJSON " + json.toString());
	        
	        result = json.toString();
    	}
    	
    	return result;
    }
    
    /**
     * Calls autoLoginCompleted on every non-null auto-login listener.
     */
    private void callAutoLoginListeners(AOSTask _task) {
    	Log.d(TAG, "call listeneres - autoLoginListeners.size = " + autoLoginListeners.size());
    	synchronized(storageListeners) {
    		
    		for(AOSAutoLoginListener listener : autoLoginListeners) {
    			if(listener != null)
    				listener.autoLoginCompleted(_task);
    		}
    	}
    }
    
    /**
     * With no sender the result goes to every auth listener: authUpdate when the message is Login
     * success, authFailed otherwise or with no data. With a sender only that listener is told, and
     * only while it is still registered; an AOSHandlerOwner gets the call posted to its own
     * Handler, others are called on the current thread.
     */
    @SuppressWarnings("unchecked")
	private void callLoginListeners(AOSTask _task) {
    	Log.d(TAG, "authListeners.size = " + authListeners.size());
    	
    	if (_task.getSender() == null) {
    		
    		synchronized(authListeners) {
	    		for(AOSAuthListener listener : authListeners) {
	    			
	    			AOSObject data = _task.dataObject();
	    			
	    			if (data != null) {
		    			if (data.getMessage().equals("Login success")) {
		    				Log.d(TAG, "authListener" + listener.toString());
		    				listener.authUpdate(_task);
		    			}
		    			else {
		    				listener.authFailed(_task);
		    			}
	    			}
	    			else {
	    				listener.authFailed(_task);
	    			}
	    			
	    		}
	    	}
    	} else {
    		
    		if (authListeners.contains(_task.getSender())) {
    			
    			if (_task.getSender() instanceof AOSHandlerOwner) {
    				((AOSHandlerOwner)_task.getSender()).getHandler().post(new Runnable() {
    					
    					AOSTask task = null;
    					
    					public Runnable setTask(AOSTask ptask) {
    						task = ptask;
    						return this;
    					}
    					
						public void run() {
							AOSObject data = task.dataObject();
			    			
			    			if (data != null) {
				    			if (data.getMessage().equals("Login success")) {
				    				Log.d(TAG, "authListener" + task.getSender().toString());
				    				((AOSAuthListener)task.getSender()).authUpdate(task);
				    			}
				    			else {
				    				((AOSAuthListener)task.getSender()).authFailed(task);
				    			}
			    			}
			    			else {
			    				((AOSAuthListener)task.getSender()).authFailed(task);
			    			}
						}
					}.setTask(_task));
    			} else {
    			
	    			AOSObject data = _task.dataObject();
	    			
	    			if (data != null) {
		    			if (data.getMessage().equals("Login success")) {
		    				Log.d(TAG, "authListener" + _task.getSender().toString());
		    				((AOSAuthListener)_task.getSender()).authUpdate(_task);
		    			}
		    			else {
		    				((AOSAuthListener)_task.getSender()).authFailed(_task);
		    			}
	    			}
	    			else {
	    				((AOSAuthListener)_task.getSender()).authFailed(_task);
	    			}
    			}
    		}
    		
    	}
    }
    
    /**
     * Broadcasts box list results to every non-null storage listener.
     */
    @SuppressWarnings("unchecked")
	private void callStorageListeners(AOSTask _task) {
    	
		Log.d(TAG, "storageListeners.size = " + storageListeners.size());
    	synchronized(storageListeners) {
    		
    		for(AOSStorageListener listener : storageListeners) {
    			if(listener != null)
    				listener.StorageUpdated(_task);
    		}
    	}
    }
    
    /**
     * Same routing as the login listeners: broadcast without a sender, otherwise only the
     * registered sender, posted to its Handler when it owns one.
     */
    @SuppressWarnings("unchecked")
	private void callFolderUpdateListeners(AOSTask _task) {
    	Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
    	
    	if (_task.getSender() == null) {
    		
    		synchronized(folderListeners) {
	    		for(AOSFolderListener listener : folderListeners) {
	    			if(listener != null)
	    				listener.FolderUpdated(_task);
	    		}
	    	}
    	} else {
    		
    		if (folderListeners.contains(_task.getSender())) {
    			if (_task.getSender() instanceof AOSHandlerOwner) {
    				((AOSHandlerOwner)_task.getSender()).getHandler().post(new Runnable() {
    					
    					AOSTask task = null;
    					
    					public Runnable setTask(AOSTask ptask) {
    						task = ptask;
    						return this;
    					}
    					
						public void run() {
							((AOSFolderListener)task.getSender()).FolderUpdated(task);
						}
					}.setTask(_task));
    			} else {
	    			((AOSFolderListener)_task.getSender()).FolderUpdated(_task);
    			}
    		}
    		
    	}
    }
    
    /**
     * A registered sender is called directly on the current thread, without a Handler post.
     */
    @SuppressWarnings("unchecked")
	private void callPropertiesListeners(AOSTask _task) {
    	Log.d(TAG, "AOSPropertiesListener size = " + propertiesListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(propertiesListeners) {
	    		for(AOSPropertiesListener listener : propertiesListeners) {
	    			if(listener != null)
	    				listener.PropertiesUpdated(_task);
	    		}
	    	}
    	} else {
    		if (propertiesListeners.contains(_task.getSender())) {
	    		((AOSPropertiesListener)_task.getSender()).PropertiesUpdated(_task);
    		}
    	}
    }
    
    /**
     * Link results go to folder listeners through LinksObtained, directly to a registered sender
     * or to all.
     */
    @SuppressWarnings("unchecked")
	private void callLinkObtainedListeners(AOSTask _task) {
    	Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(folderListeners) {
	    		for(AOSFolderListener listener : folderListeners) {
	    			if(listener != null)
	    				listener.LinksObtained(_task);
	    		}
	    	}
    	} else {
    		if (folderListeners.contains(_task.getSender())) {
    			((AOSFolderListener)_task.getSender()).LinksObtained(_task);
    		}
    	}
    }
    
    /**
     * File downloads follow the folder routing, including the Handler post for an AOSHandlerOwner
     * sender.
     */
    @SuppressWarnings("unchecked")
	private void callFileDownloadedListeners(AOSTask _task) {
    	Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
    	
    	if (_task.getSender() == null) {
    		Log.i(TAG, "broadcast");
    		
	    	synchronized(folderListeners) {
	    		for(AOSFolderListener listener : folderListeners) {
	    			if(listener != null)
	    				listener.FileDownloaded(_task);
	    		}
	    	}
    	} else {
    		if (folderListeners.contains(_task.getSender())) {
    			if (_task.getSender() instanceof AOSHandlerOwner) {
    				Log.i(TAG, "to sender handleowner");
    				((AOSHandlerOwner)_task.getSender()).getHandler().post(new Runnable() {
    					AOSTask task = null;
    					
    					public Runnable setTask(AOSTask ptask) {
    						task = ptask;
    						return this;
    					}
    					
						public void run() {
							((AOSFolderListener)task.getSender()).FileDownloaded(task);
						}
					}.setTask(_task));
				} else {
					Log.i(TAG, "to sender");
					((AOSFolderListener)_task.getSender()).FileDownloaded(_task);
				}
    		}
    	}
    	
    }
    
    /**
     * Image results go to every folder listener, whatever the task's sender.
     */
    @SuppressWarnings("unchecked")
	private void callImageDownloadedListeners(AOSTask _task) {
    	Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
    	
	    	synchronized(folderListeners) {
	    		for(AOSFolderListener listener : folderListeners) {
	    			if(listener != null)
	    				listener.ImageDownloaded(_task);
	    		}
	    	}
    	
    }

    /**
     * Update results go to the registered sender directly, or to all update listeners when there
     * is no sender.
     */
    @SuppressWarnings("unchecked")
	private void callUpdateListeners(AOSTask _task) {
    	Log.d(TAG, "AOSUpdateListener size = " + updateListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(updateListeners) {
	    		for(AOSUpdateListener listener : updateListeners) {
	    			if(listener != null)
	    				listener.Updated(_task);
	    		}
	    	}
    	} else {
    		if (updateListeners.contains(_task.getSender())) {
    			((AOSUpdateListener)_task.getSender()).Updated(_task);
    		}
    	}
     	
    }
    
    @SuppressWarnings("unchecked")
	private void callNewFolderListeners(AOSTask _task) {
    	Log.d(TAG, "AOSNewFolderListener size = " + newFolderListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(newFolderListeners) {
	    		for(AOSNewFolderListener listener : newFolderListeners) {
	    			if(listener != null)
	    				listener.Created(_task);
	    		}
	    	}
    	} else {
    		if (newFolderListeners.contains(_task.getSender())) {
    			if (_task.getSender() instanceof AOSHandlerOwner) {
    				((AOSHandlerOwner)_task.getSender()).getHandler().post(new Runnable() {
    					AOSTask task = null;
    					
    					public Runnable setTask(AOSTask ptask) {
    						task = ptask;
    						return this;
    					}
    					
						public void run() {
							((AOSNewFolderListener)task.getSender()).Created(task);
						}
					}.setTask(_task));
    			} else {
    				((AOSNewFolderListener)_task.getSender()).Created(_task);
    			}
    		}
    	}
    }
    
    /**
     * Deletions use the new-folder listeners through Deleted, with the same sender and Handler
     * routing as Created.
     */
    @SuppressWarnings("unchecked")
	private void callDeleteListeners(AOSTask _task) {
    	Log.d(TAG, "AOSNewFolderListener size = " + newFolderListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(newFolderListeners) {
	    		for(AOSNewFolderListener listener : newFolderListeners) {
	    			if(listener != null)
	    				listener.Deleted(_task);
	    		}
	    	}
    	} else {
    		if (newFolderListeners.contains(_task.getSender())) {
    			if (_task.getSender() instanceof AOSHandlerOwner) {
    				((AOSHandlerOwner)_task.getSender()).getHandler().post(new Runnable() {
    					AOSTask task = null;
    					
    					public Runnable setTask(AOSTask ptask) {
    						task = ptask;
    						return this;
    					}
    					
						public void run() {
							((AOSNewFolderListener)task.getSender()).Deleted(task);
						}
					}.setTask(_task));
    			} else {
    				((AOSNewFolderListener)_task.getSender()).Deleted(_task);
    			}
    		}
    	}
     	
    }
    
    /**
     * Search results go to folder listeners through SearchUpdated, without a Handler post.
     */
    @SuppressWarnings("unchecked")
	private void callSearchUpdateListeners(AOSTask _task) {
    	Log.d(TAG, "AOSFolderListener size = " + folderListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(folderListeners) {
	    		for(AOSFolderListener listener : folderListeners) {
	    			if(listener != null)
	    				listener.SearchUpdated(_task);
	    		}
	    	}
    	} else {
    		if (folderListeners.contains(_task.getSender())) {
    			((AOSFolderListener)_task.getSender()).SearchUpdated(_task);
    		}
    	}
    	
    }
    
    /**
     * Share and unshare results go to the sharing listeners, to the registered sender or to all.
     */
    @SuppressWarnings("unchecked")
	private void callSharedListeners(AOSTask _task) {
    	Log.d(TAG, "AOSSharingListener size = " + sharingListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(sharingListeners) {
	    		for(AOSSharingListener listener : sharingListeners) {
	    			if(listener != null)
	    				listener.Shared(_task);
	    		}
	    	}
    	} else {
    		if (sharingListeners.contains(_task.getSender())) {
    			((AOSSharingListener)_task.getSender()).Shared(_task);
    		}
    	}
    	
    }
    
    @SuppressWarnings("unchecked")
	private void callUnSharedListeners(AOSTask _task) {
    	Log.d(TAG, "AOSSharingListener size = " + sharingListeners.size());
    	
    	if (_task.getSender() == null) {
	    	synchronized(sharingListeners) {
	    		for(AOSSharingListener listener : sharingListeners) {
	    			if(listener != null)
	    				listener.UnShared(_task);
	    		}
	    	}
    	} else {
    		if (sharingListeners.contains(_task.getSender())) {
    			((AOSSharingListener)_task.getSender()).UnShared(_task);
    		}
    	}
     	
    }
    
    
	/**
	 * The class-wide lock serializes changes to every list. A listener already present is not
	 * added again, and a null listener makes the synchronized block throw, which is caught, so
	 * null is never added.
	 */
	private static synchronized <T> void addListener(List<T> listeners,  T _listener) {
    	try {
	    	if (!listeners.contains(_listener)) {
	    		synchronized (_listener) {
	    			listeners.add(_listener);	    			
				}
	    	}
	    	
	    	Log.d(TAG, "added " + listeners.size());
	    	
	    	for(T listener : listeners) 
	    		if (listener != null)
	    			Log.d(TAG, listener.toString());
	    		else
	    			Log.d(TAG, "null");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Removes one listener under the same class-wide lock; a null listener throws inside and is
	 * caught, removing nothing.
	 */
	private static synchronized <T> void removeListener(List<T> listeners, T _listener) {
    	try {
	    	synchronized (_listener) {
	    		listeners.remove(_listener);
			}
			
			Log.d(TAG, "removed " + listeners.size());
		   	
		   	for(T listener : listeners) 
		   		if (listener != null)
		   			Log.d(TAG, listener.toString());
		   		else
		   			Log.w(TAG, "null");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	public void setListAdapter(FileListAdapter listAdapter) {
		this.listAdapter = listAdapter;
	}
	
	public FileListAdapter getListAdapter () {
		return listAdapter;
	}

	/**
	 * Saves the current mode's location, then restores the online box, name and path; the folder
	 * name is the box's display name at the root and the last path segment otherwise, so
	 * /docs/sub/ gives sub. Does nothing when already online.
	 */
	public void setOnlineBrowsing () {
		if (browsingMode != ONLINE_MODE) {
			saveBrowsingState();
			browsingMode = ONLINE_MODE;
			
			currentBox = currentOnlineBox;
			currentBoxDisplayName = currentOnlineBoxDisplayName;
			currentPath = currentOnlinePath;
			if (currentPath.equals("/")) {
				currentFolder = currentBoxDisplayName;
			} else {
				File parent = new File(currentPath);
				currentFolder = parent.getName();
			}
		}
	}
	
	/**
	 * Local browsing has no box; the folder name is left as it was.
	 */
	public void setLocalBrowsing () {
		if (browsingMode != LOCAL_MODE) {
			saveBrowsingState();
			browsingMode = LOCAL_MODE;
		
			currentBox = null;
			currentBoxDisplayName = null;
			currentPath = currentLocalPath;
		}
	}
	
	/**
	 * Switches to the stored magic box at the last magic path; the folder name comes from that
	 * path, so /SYNC:/ gives SYNC:.
	 */
	public void setMagicBrowsing () {
		if (browsingMode != MAGIC_MODE) {
			saveBrowsingState();
			browsingMode = MAGIC_MODE;
		
			currentBox = MagicBox;
			currentBoxDisplayName = MagicBoxDisplayName;
			currentPath = currentMagicPath;
			currentFolder = new File(currentPath).getName();
		}
	}
	
	/**
	 * Only online browsing saves its box and display name; the magic and local modes save just
	 * their path.
	 */
	private void saveBrowsingState() {
		if (browsingMode == ONLINE_MODE) {
			currentOnlineBox = currentBox;
			currentOnlineBoxDisplayName = currentBoxDisplayName;
			currentOnlinePath = currentPath;
		}
		else if (browsingMode == MAGIC_MODE) {
			currentMagicPath = currentPath;
		}
		else if (browsingMode == LOCAL_MODE) {
			currentLocalPath = currentPath;
		}
	}
	
	public void setOnlineBrowser (Activity onlineBrowser) {
		this.onlineBrowser = onlineBrowser;
	}
	
	public Activity getOnlineBrowser () {
		return this.onlineBrowser;
	}
	
	public void setLocalBrowser (Activity localBrowser) {
		this.localBrowser = localBrowser;
	}
	
	public Activity getLocalBrowser () {
		return this.localBrowser;
	}
	
	public void setBoxBrowser (Activity boxBrowser) {
		this.boxBrowser = boxBrowser;
	}
	
	public Activity getBoxBrowser () {
		return this.boxBrowser;
	}

	public void setMagicBrowser (Activity magicBrowser) {
		this.magicBrowser = magicBrowser;
	}
	
	public Activity getMagicBrowser () {
		return this.magicBrowser;
	}
	
	/**
	 * Needs setTabActivity first, since the host comes from the tab activity.
	 */
	public TabHost getTabHost () {
		return tabViewActivity.getTabHost();
	}
	
	/**
	 * Only a change from logged out to logged in starts a forced pinned download and an update
	 * check; other calls just store the value.
	 */
	public void setLoggined(boolean isLoggined) {
		
		Log.w(TAG, "httpC this.isLoggined = " + this.isLoggined + " -> " + isLoggined + " isConnection = " + isConnection);
		
		if (this.isLoggined != isLoggined) { // value changed
			if (isLoggined) {
				this.isLoggined = isLoggined;
				pinnedManager.DownloadPinnedFiles(true);
				pinnedManager.CheckUpdates(true);
			}
		}
		
		this.isLoggined = isLoggined;
	}
	
	public boolean isLoggined() {
		return this.isLoggined;
	}
	
	/**
	 * Going online while logged out and previously offline logs in with the stored credentials,
	 * puts both browser controllers into LOGIN_STARTED and refreshes the box list. Going offline
	 * from online schedules a logout before the next login and puts the controllers and the box
	 * list into NO_CONNECTION. Any other call just stores the value, so going online while already
	 * logged in starts no login.
	 */
	public void setConnection(boolean isConnection) {
		
		Log.w(TAG, "httpC this.isConnection = " + this.isConnection + " -> " + isConnection + " isLoggined = " + isLoggined);
		
		if (isConnection == true && this.isLoggined == false && this.isConnection == false) { // Connected
			Log.w(TAG, "httpC - connected");
			
			
			this.isConnection = isConnection;
			
			Login(preferences.getString("Login", ""), preferences.getString("Password", ""));
			
			magicBrowserController.setState(FileBrowserController.FileBrowserStates.LOGIN_STARTED);
	    	onlineBrowserController.setState(FileBrowserController.FileBrowserStates.LOGIN_STARTED);		
	    	
	    	if (boxBrowser != null && boxBrowser instanceof BoxListActivity) {
						((BoxListActivity) boxBrowser).refreshData();
			}
		}
		else if ( isConnection == false && this.isConnection == true ) { // Disconnected
			Log.w(TAG, "httpC - DISconnected");
			
			setLogoutBeforeLogin(true);
			
			this.isConnection = isConnection;
			
			magicBrowserController.setState(FileBrowserController.FileBrowserStates.NO_CONNECTION);
        	onlineBrowserController.setState(FileBrowserController.FileBrowserStates.NO_CONNECTION);
        	BoxListActivity.setState(BoxListActivity.BoxStates.NO_CONNECTION);
			
        	if (boxBrowser != null && boxBrowser instanceof BoxListActivity) {
				((BoxListActivity) boxBrowser).showNoConnection();
			}
		}
		
		this.isConnection = isConnection;
	}
	
	public boolean isConnection() {
		return this.isConnection;
	}
	
	public void setAppTermination(boolean isAppTermination) {
		this.isAppTermination = isAppTermination;
	}
	
	public boolean isAppTermination() {
		return this.isAppTermination;
	}
	
	public void setSearchMode(boolean isSearchMode) {
		this.isSearchMode = isSearchMode;
	}
	
	public boolean isSearchMode() {
		return this.isSearchMode;
	}
	
	public void setFirstRun(boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}
	
	public boolean isFirstRun() {
		return this.isFirstRun;
	}
	
    public void setStorageBrowserStarted(boolean isStorageBrowserStarted) {
		this.isStorageBrowserStarted = isStorageBrowserStarted;
	}

	public boolean isStorageBrowserStarted() {
		return isStorageBrowserStarted;
	}

	/**
	 * In the pinned browser each listed item is marked downloading unless isPresent finds it,
	 * which casts every item to AOSPinnedFile; any exception is caught, and the local browser is
	 * refreshed either way.
	 */
	public void refreshPinnedList() {
		
		try
		{
		
		FileBrowserController fbController = getCurrentFileBrowserController();
		
		if (fbController.isPinnedBrowser() && listAdapter != null) {
			Log.i(TAG, "file status refreshPinnedList()");
			
			for (int i = 0; i < listAdapter.getCount(); i++) {
				
				AOSFilesystemObject file = (AOSFilesystemObject) listAdapter.getItem(i);
				
				boolean downloading;
				
				if (isPresent(fbController, file)) {
					downloading = false;
				}
				else {
					downloading = true;
				}
				
				listAdapter.setDownloadingForItem((AOSPinnedFile)file, downloading);
				
				Log.i(TAG, "file status " + file.getName() + " downloading = " + downloading);
			}
		}
		
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Activity browser = getLocalBrowser();
		
		if (browser instanceof FileBrowserActivity) {
			((FileBrowserActivity)browser).listRefresh(false, true);
        }
	}
	
	/**
	 * Snapshot of one listing; the search fields are set only by saveSearchAsHistory, and
	 * totalRows and timestamp are not set in this class.
	 */
	public class HistoryItem
	{
		public List<FileListAdapter.SelectedItem>  list = null;
		public long totalRows;
		
		public List<FileListAdapter.SelectedItem>  searchList = null;
		
		public String searchQuery = null;
		public String currentPath = null;
		
		public Date timestamp = null;
	}
	
	/**
	 * Stores a copy of the current list under box plus path, so box1 with /docs/ gives box1/docs/,
	 * replacing any earlier entry; a null box appears as the text null.
	 */
	public void saveHistory()
	{
		String key = getCurrentBox() + getCurrentPath();
		ArrayList<FileListAdapter.SelectedItem>  value = new ArrayList<FileListAdapter.SelectedItem>(fileList);
		
			HistoryItem historyItem= new HistoryItem();
			historyItem.list = value;
			History.put(key, historyItem);
		
	}
	
	/**
	 * Keys the search results by the parent path, so going back up to that parent restores the
	 * search; currentPath records where the search ran.
	 */
	public void saveSearchAsHistory (String searchQuery, String currentPath, String parentPath) {
		
		String key = getCurrentBox() + parentPath;
		ArrayList<FileListAdapter.SelectedItem>  value = new ArrayList<FileListAdapter.SelectedItem>(fileList);
		
		HistoryItem historyItem= new HistoryItem();
		historyItem.list = value;
		historyItem.searchQuery = searchQuery;
		historyItem.currentPath = currentPath;
		History.put(key, historyItem);
	}
	
	/**
	 * Goes up one level without a request and fills the list from history, requesting a fresh
	 * listing when there is no entry. Returns true only when history was used, and does nothing
	 * while the stage is NO_CONNECTION.
	 */
	public boolean restoreFromHistory()
	{
		boolean result = false;
		
		if (getState() == AOSModel.NO_CONNECTION) {
			return result;
		}
		
		PreviousFolderList(false);

		result = restoreCurrentFolderFromHistory();
		
		if (!result) {
			FolderList(false);
		}
		
		return result;
	}
	
	/**
	 * Each entry is used once and then removed. A search entry also restores search mode in the
	 * online browser and the path the search ran in.
	 */
	public boolean restoreCurrentFolderFromHistory() {
		String key = getCurrentBox() + getCurrentPath();
		HistoryItem historyItem = History.get(key);
		
		if( historyItem == null)
			return false;
		
		ArrayList<FileListAdapter.SelectedItem> value = (ArrayList<FileListAdapter.SelectedItem>)historyItem.list;
		
		if(value != null) {
			fileList.clear();
			
			fileList.addAll(value);
			
			if (historyItem.searchQuery != null) {
				FileBrowserActivity browser = null;
				if (isOnlineBrowser()) {
					browser = (FileBrowserActivity)getOnlineBrowser();
				}
				
				browser.restoreSearchMode(historyItem.searchQuery);
				
				setCurrentPath(historyItem.currentPath);
			}
			
			History.remove(key);
			
			return true;
		}
		
		return false;
	}
	
	public void deleteFromHistory(){
		String key = getCurrentBox() + getCurrentPath();
		History.remove(key);
	}
	
	public void setSyncBox(boolean isSyncBox) {
		this.isSyncBox = isSyncBox;
	}

	public boolean isSyncBox() {
		return this.isSyncBox;
	}
	
	/**
	 * Returns every location to the magic box root and clears the key; the folder stack and
	 * history are left as they are.
	 */
	public void reset() {
		currentBox = MagicBox;
		currentBoxDisplayName = MagicBoxDisplayName;
		currentPath = MagicRootPath;
		currentOnlinePath = OnlineRootPath;
		currentLocalPath = LocalRootPath;
		currentMagicPath = MagicRootPath;
		encryptionKey = null;

		isStorageBrowserStarted = false;

        TabViewActivity.resetLastTabId();
	}

	public boolean isClearEnabled() {
		return manager.isClearEnabled();
	}

	public void setClearEnabled(boolean isClearEnabled) {
		manager.setClearEnabled(isClearEnabled);
	}
	
	private void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	public LoginController getLoginController() {
		return loginController;
	}
	
	public void setVersionsController(VersionsController versionsController) {
		this.versionsController = versionsController;
	}
	
	public VersionsController getVersionsController() {
		return versionsController;
	}
	
	public void setMagicBrowserController(FileBrowserController magicBrowserController) {
		this.magicBrowserController = magicBrowserController;
	}
	
	public FileBrowserController getMagicBrowserController() {
		return magicBrowserController;
	}
	
	public void setPinnedBrowserController(FileBrowserController pinnedBrowserController) {
		this.pinnedBrowserController = pinnedBrowserController;
	}
	
	public FileBrowserController getPinnedBrowserController() {
		return this.pinnedBrowserController;
	}
	
	public void setOnlineBrowserController(FileBrowserController onlineBrowserController) {
		this.onlineBrowserController = onlineBrowserController;
	}
	
	public FileBrowserController getOnlineBrowserController() {
		return this.onlineBrowserController;
	}
	
	public static Context getContext () {
		return context;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public synchronized PicturesGalleryController getPicturesGalleryController(){//this method create and gives the instance of PicturesGalleryController
		if(picturesGalleryControllerInstance == null){
			picturesGalleryControllerInstance = new PicturesGalleryController();
		}
		return picturesGalleryControllerInstance;
	}
	
	/**
	 * Parsing errors count as connection problems, as do connection errors.
	 */
	public static boolean isNoConnectionError(AOSError error) {//there is no connection to Internet
		boolean result = false;
		
		if (error != null) {
			
			AOSErrorType type = error.getType();
			
			if (type == AOSErrorType.PARSING_ERROR || type == AOSErrorType.CONNECTION_ERROR) { //Connection problem
			
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Service error code 2 means not logged in; an error that throws while being inspected counts
	 * as false.
	 */
	public static boolean isNotLoginnedError(AOSError error) {//There is no authorization info
		boolean result = false;
		
		if (error != null) {
			try {
				AOSErrorType type = error.getType();
				
				if (type == AOSErrorType.SERVICE_ERROR && error.getServiceError().getCode() == 2) {// Not loggined user
				
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Service errors carrying the login-error code mean the credentials were rejected.
	 */
	public static boolean isLoginFailedError(AOSError error) { //authorization data is wrong
		boolean result = false;
		if (error != null) {
			try {
				AOSErrorType type = error.getType();
				
				if (type == AOSErrorType.SERVICE_ERROR && error.getServiceError().getCode() == AOSServiceError.SERVICE_ERROR_LOGIN_ERROR) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static boolean isNoSpaceLeftError(AOSError error) {
		boolean result = false;
		if(error != null)
		{
            Log.e(TAG, error.getException().getMessage());

			AOSErrorType type = error.getType();

			  if (type == AOSErrorType.SYSTEM_ERROR) {

                  if (error.getType() == AOSErrorType.NO_FREE_SPACE_ERROR)
                  {
                      result = true;
                  }
            }
		}
		return result;
	}

	public void setVersionsPreview(boolean isVersionsPreview) {
		this.isVersionsPreview = isVersionsPreview;
	}

	public boolean isVersionsPreview() {
		return isVersionsPreview;
	}
	
	
	public FileBrowserController getCurrentFileBrowserController() {
		return currentFileBrowserController;
	}
	
	public void setCurrentFileBrowserController(FileBrowserController _currentFileBrowserController) {
		this.currentFileBrowserController = _currentFileBrowserController;
	}
	
	/**
	 * Scans the pinned root listing for a pinned file with the same sub-account, box, path, name
	 * and size; returns null when none matches.
	 */
	public AOSPinnedFile getPinnedFile(AOSRegularFile item, String subAccount, String box, String path) {
		AOSFolder folder = (AOSFolder)pinnedManager.PinnedFolderList(OnlineRootPath);
		for (AOSFilesystemObject obj : folder.subitems) {
			if (obj instanceof AOSPinnedFile) {
				AOSPinnedFile file = (AOSPinnedFile)obj;
				
				if (file.getSubAccount().equals(subAccount) && 
						file.getBox().equals(box) &&
						file.getPath().equals(path) &&
						file.getName().equals(item.getName()) &&
						file.getSize() == item.getSize()) {
					return file;
				}
			}
		}
		
		return null;
	}
	
	public boolean isInternalStorage() {
		return manager.isInternalStorage();
	}
	
	public void setForceRenewTimestamp(Date forceRenewTimestamp) {
		
		Log.w(TAG, "New force renew timestamp - " + forceRenewTimestamp.toLocaleString());
		
		this.forceRenewTimestamp = forceRenewTimestamp;
	}
	
	public Date getForceRenewTimestamp() {
		return forceRenewTimestamp;
	}
	
	/**
	 * After the SD card dialog closes on a screen other than the splash, the app goes to the home
	 * screen; the model is looked up again because it may have been cleared meanwhile.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		
		public void onDismiss(DialogInterface dialog) {
			Log.i(TAG, "sdcard Dismis hide");
			
			getHandler().post(new Runnable() {
				public void run() {
					AOSModel model = AOSModel.getInstance();
					
					if (model != null) {
						model.hide();
					}
				}
			});
		}
	};

	/**
	 * On the splash screen, closing the SD card dialog ends the process.
	 */
	DialogInterface.OnDismissListener onDismissListenerSplash = new DialogInterface.OnDismissListener() {
		
		public void onDismiss(DialogInterface dialog) {
			Log.i(TAG, "sdcard Dismis exit");
			
			getHandler().post(new Runnable() {
				public void run() {
					AOSModel.exit();
				}
			});
		}
	};
	
	/**
	 * Method to handle SD card removing event
	 */
	public SDcardAlertDialog onSDCardUnmounted() {
		// Builds but does not show the SD card alert; the current activity must be set, and its
		// type picks which dismiss behaviour applies.
		Log.e(TAG, "sdcard (onSDCardUnmounted) SDCARD not found");
		
		SDcardAlertDialog sDcardAlertDialog = new SDcardAlertDialog(getCurrentActivity());
		
		sDcardAlertDialog.setCancelOnClickListener();
	    sDcardAlertDialog.setOnCancelListener();
	    
	    if (getCurrentActivity() instanceof SplashActivity) {
	    	Log.e(TAG, "sdcard SplashActivity");
			sDcardAlertDialog.setOnDismissListener(onDismissListenerSplash);
		}
	    else {
	    	Log.e(TAG, "sdcard not SplashActivity " +  getCurrentActivity().toString());
			sDcardAlertDialog.setOnDismissListener(onDismissListener);
		}
	    
	    return sDcardAlertDialog;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the home screen start from the stored context even when that
	 * context is not an activity.
	 */
	protected void hide() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME); 
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		AOSModel.getContext().startActivity(startMain);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		try {
			Log.w(TAG, "curent activity " +  this.currentActivity + " changed by " + currentActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.currentActivity = currentActivity;
		
	}
	
	public void DownloadPinnedFiles(boolean interrupt) {
		pinnedManager.DownloadPinnedFiles(interrupt);
	}
	
	public boolean isSDCardMounted() {//is SD card active?
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public void setHaveActionPanel(boolean _haveActionPanel) {
		this.haveActionPanel = _haveActionPanel;
	}
	
	public boolean HaveActionPanel() {
		return haveActionPanel;
	}

	public TabViewActivity getTabActivity() {
		return tabViewActivity;
	}
	
	public void setTabActivity(TabViewActivity activity) {
		tabViewActivity = activity;
	}
	
	public String getLocalPath(String _subAccount, String _box, String _path) {
		return null;
	}
	
	public void setLocalPath(String _subAccount, String _box, String _path, String _localPath) {
	}

	public void setLocalVersion(String _subAccount, String _box, String _path, Date _localVersion) {
	}
	
	public String getServerVersion(String _subAccount, String _box, String _path) {
		return null;
	}

	public void deleteFileRecord(String _subAccount, String _box, String _path) {
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public TabletUIHelper getUIHelper () {
		
    	if (uiHelper == null) {
    		
    		uiHelper = new TabletUIHelper(context);
	    }
    	
    	return uiHelper;
	}
	
	/**
	 * Builds a cache file path from a digest of the sub-account and of box, path and name,
	 * bucketed by its first two characters: a digest starting with ab gives cache/ab/digest/name.
	 * The directories are created, the file is not.
	 */
	public File getTmpFile(String _subAccount, String box, String path, String name) {
		
		String digest = CacheManager.getDigest(_subAccount, box + path + name);
		
		String digestPrefix = digest.substring(0, 2);

		
		File destinationDir = new File(
				new StringBuilder( String.valueOf(getCachePath()) ).append("/").append(digestPrefix).append("/").append(digest).toString()
			);
		
		destinationDir.mkdirs();
		
		File destinationPath = new File(destinationDir, name);
		
		return destinationPath;
	}
	
	public List<File> getPickedFiles() {
		return mPickedFiles;
	}

	public void setLogoutBeforeLogin(boolean isLogoutBeforeLogin) {
		this.isLogoutBeforeLogin = isLogoutBeforeLogin;
	}

	public boolean isLogoutBeforeLogin() {
		return isLogoutBeforeLogin;
	}

	public void disableRotation(Activity activity) {
	}

	public void enableRotation(Activity activity) {
	}

	public AppRestoreMode getRestoreMode() {
		return restoreMode;
	}

	public void setRestoreMode(AppRestoreMode restoreMode) {
		this.restoreMode = restoreMode;
	}

	public void setFilePreviewActivity(FilePreviewActivity filePreviewActivity) {
		this.filePreviewActivity = filePreviewActivity;
	}
	
	/**
	 * Shows the message only on a visible AppActivity or AppTabActivity; otherwise nothing is
	 * shown.
	 */
	public void showToastIfAppActive(String message) {
		if (getCurrentActivity() instanceof AppActivity) {

			AppActivity activity = (AppActivity) getCurrentActivity();
			if (activity.isVisibleActivity()) {
				AppHelper.showMessage(activity, message);
			}
		}

		if (getCurrentActivity() instanceof AppTabActivity) {

			AppTabActivity activity = (AppTabActivity) getCurrentActivity();
			if (activity.isVisibleActivity()) {
				AppHelper.showMessage(activity, message);
			}
		}
	}
	
	public static enum AppRestoreMode {
		NONE, 
		LOGIN, 
		BROWSER
	}
	
	public void abortAllTasks() {
		manager.abortAllTasks();
	}

	public String getPinnedFileLocalPath(String subAccount, String box, String path, String name) {
		return pinnedManager.getLocalPath(subAccount, box, path, name);
	}

	public String getPinnedFileCurrentVersion(String subAccount, String box, String path, String name) {
		return pinnedManager.getCurrentVersion(subAccount, box, path, name);
	}

	public void updatePinnedFiles() {
		pinnedManager.CheckUpdates(false);
	}

	public void setNeedBoxCreationDialog(boolean needBoxCreationDialog) {
		this.needBoxCreationDialog = needBoxCreationDialog;
	}

	public boolean isNeedBoxCreationDialog() {
		return needBoxCreationDialog;
	}
	
	private void runMediaScaner(String path) {
		Log.i(TAG, "runMediaScaner " + path);
		File item = new File(path);
		runMediaScaner(item);
	}
	
	/**
	 * Files get a scan-file broadcast, folders a media-mounted broadcast for their file URI, and
	 * missing paths are only logged.
	 */
	private void runMediaScaner(File item) {
		Log.i(TAG, "runMediaScaner " + item.getAbsolutePath());
		
		if (item.exists()) {
			Log.i(TAG, item.getAbsolutePath() + " exists");
			if (item.isDirectory()) {
				runMediaScanerForFolder(item);
			}
			else {
				runMediaScanerForFile(item);
			}
		}
		else {
			Log.i(TAG, item.getAbsolutePath() + " does not exists");
		}
	}
	
	private void runMediaScanerForFolder(File folder) {
		Log.i(TAG, "runMediaScanerForFolder " + folder.getAbsolutePath());
		
	    getContext().sendBroadcast(new Intent(
	    		Intent.ACTION_MEDIA_MOUNTED, 
	    		Uri.parse("file://" + folder.getAbsolutePath())));
	}
	
	private void runMediaScanerForFile(File file) {
		Log.i(TAG, "runMediaScanerForFile " + file.getAbsolutePath());
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		
		Uri contentUri = Uri.fromFile(file); 
		mediaScanIntent.setData(contentUri);
		getContext().sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * Registers the file in the media store with its absolute path, labelled as image/png, and
	 * logs the new row or null.
	 */
	public void addImageToDB(File file) {
		
		ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri row = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        
        if (row != null) {
			Log.w(TAG, "Image inserted into Gallery" + " " + file.getAbsolutePath() + " row = " + row.toString());
		}
		else {
			Log.w(TAG, "Image inserted into Gallery" + " " + file.getAbsolutePath() + " row = " + "null");
		}
	}
	
	public void removeImageFromDB(File file) {
		ContentResolver cr = context.getContentResolver();
		// the stored path may be the plain, the absolute or the /mnt-prefixed form, so each is tried
		String name = file.getPath().toString();
		// n is the number of rows deleted; the next path form is tried only while nothing has been
		// deleted.
		int n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.DATA + "=?", new String[] { name });
		Log.w(TAG, "Image removed from Gallery" + " " + name + " n = " + n);
		if (n == 0) {
			name = file.getAbsolutePath().toString();
			n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            MediaStore.Images.Media.DATA + "=?", new String[] { name });
			Log.w(TAG, "Image removed from Gallery" + " " + name + " n = " + n);
		}
		if (n == 0) {
			name = "/mnt" + file.getAbsolutePath().toString();
			n = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		            MediaStore.Images.Media.DATA + "=?", new String[] { name });
			Log.w(TAG, "Image removed from Gallery" + " " + name + " n = " + n);
		}
	}

	public void lockMagicBox() {
		magicBrowserController.lockMagicBox();
	}
	
	/**
	 * An empty list when no account data is loaded.
	 */
	public List<AOSSubAccount> getSubAccountsList(){
		return getAccountData() == null ? new ArrayList<AOSSubAccount>() : getAccountData().getSubAccounts();
	}

	/**
	 * signOut resets it to SubAccounts.
	 */
	private BoxListAdapter.ViewMode boxListViewMode = BoxListAdapter.ViewMode.SubAccounts;
	public BoxListAdapter.ViewMode getBoxListViewMode() {
		return boxListViewMode;
	}

	public void setBoxListViewMode(BoxListAdapter.ViewMode boxListViewMode) {
		this.boxListViewMode = boxListViewMode;
	}

	public EncryptionKeysManager getKeysManager() {
		return keysManager;
	}
	
}
