/*
 * Drives one file-browser screen: it keeps the current box, path, encryption key and selection,
 * asks the model for folder listings, searches, downloads and pin changes, and turns the model's
 * callbacks into updates of the activity's list adapter. Listings are fetched in pages of
 * DEFAULT_PAGE_SIZE rows and cached in model.History under the key box + path, so going back to a
 * folder can restore it without a server round trip. Each callback is matched to the view on
 * screen by a task key built from sub-account, box, path and encryption key. Progress is reported
 * only through setState, which forwards every change to the attached activity.
 * setFileBrowserActivity must be called before callbacks arrive, because most handlers use the
 * activity without checking for null.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.activities.FileBrowserActivity;
import com.ralrorel.ralrorel.enterprise.controller.AOSModel.HistoryItem;
import com.ralrorel.ralrorel.enterprise.controller.FileListAdapter.SelectedItem;
import com.ralrorel.ralrorel.enterprise.helpers.AppHelper;
import com.ralrorel.ralrorel.enterprise.listeners.AOSAuthListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSNewFolderListener;
import com.ralrorel.ralrorel.enterprise.listeners.AOSPropertiesListener;
import com.ralrorel.ralrorel.enterprise.widgets.CreateBoxConfirmationDialog;
import com.ralrorel.ralrorel.enterprise.widgets.ErrorDialog;
import com.lanlenex.enterprise.AOSErrorType;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSProgressListener;
import com.lanlenex.enterprise.AOSRegularFile;
import com.lanlenex.enterprise.AOSSearchFile;
import com.lanlenex.enterprise.AOSSearchFolder;
import com.lanlenex.enterprise.AOSSearchResult;
import com.lanlenex.enterprise.AOSServiceError;
import com.lanlenex.enterprise.AOSTask;
import com.lanlenex.enterprise.FileUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileBrowserController implements AOSAuthListener, AOSFolderListener, AOSPropertiesListener, AOSNewFolderListener, 
                                              AOSProgressListener {
    /**
     * Service error codes that FolderUpdated compares against
     * task.error().getServiceError().getCode(). A missing box is the only error that is accepted
     * from a task whose key does not match the current view.
     */
    private static final int BOX_NOT_FOUND_ERROR_CODE = 5;
    private static final int PATH_NOT_FOUND_ERROR_CODE = 3;
    /**
     * Compared by code in FolderUpdated. SearchUpdated detects the same case only through the
     * WRONG_ENCRYPTION_KEY description string.
     */
    private static final int WRONG_KEY_SERVICE_ERROR_CODE = 7;
    /**
     * Marks the failure as FailedType.BOX_DATA_CORRUPTED, which isBoxDataCorrupted reports while
     * the state is FOLDERLIST_FAILED.
     */
    private static final int BOX_DATA_CORRUPTED_CODE = 19;
    
    /**
     * Lifecycle of the screen. Each assignment goes through setState, which calls the activity's
     * OnStateChanged, so the activity redraws from getState() rather than from the callbacks
     * themselves.
     */
    public static enum FileBrowserStates {
        CREATED,
        
        FOLDERLIST_STARTED,
        FOLDERLIST_FINISHED,
        FOLDERLIST_REFRESHING,
        FOLDERLIST_FAILED,
        
        LOGIN_STARTED,
        LOGIN_FINISHED,
        LOGIN_FAILED,
        
        STORAGECONFIG_STARTED,
        STORAGECONFIG_FINISHED,
        STORAGECONFIG_FAILED,
        
        SEARCH_WAIT,
        SEARCH_STARTED,
        SEARCH_FINISHED,
        SEARCH_FAILED,
        
        NO_CONNECTION,
        
        NEXT_INTENT_STARTED,
    }
    
    /**
     * Result of restoreCurrentFolderFromHistory. listRefresh uses it to decide whether the cached
     * listing is enough or whether a server request is still needed.
     */
    private enum RestoreResults {
        EMPTY,
        RESTORED_FILELIST,
        RESTORED_SEARCHRESULT,
        RESTORED_INVALID_FILELIST
    }
    /**
     * Why the last listing failed. It is set in FolderUpdated and lockMagicBox, and read by
     * isBoxDataCorrupted together with the FOLDERLIST_FAILED state.
     */
    public static enum FailedType {
        BOX_DATA_CORRUPTED,
        OTHER
    }
    /**
     * Named booleans that make call sites readable. For example, REFRESH_HISTORY is what
     * authUpdate passes as the fromHistory argument of listRefresh.
     */
    public static final boolean NOT_RENEW = false;
    public static final boolean RENEW = true;
    public static final boolean NOT_START_PHOTO_SYNC = false;
    public static final boolean START_PHOTO_SYNC = true;
    public static final boolean READ_FROM_HISTORY = false;
    public static final boolean REFRESH_HISTORY = true;
    
    /**
     * Values stored by setSelectionMode. In the code shown, this class only stores and returns
     * them.
     */
    public static final int SINGLE_SELECTION = 0;
    public static final int MULTIPLE_SELECTION = 1;
    
    private static final String PHOTO_SYNC_DELETE_KEY = "PhotoSyncDelete";
    /**
     * Matched exactly, with equals, against the service error description in FolderUpdated and
     * SearchUpdated. Any change in wording stops the encryption dialog from appearing.
     */
    private static final String MISSED_ENCRYPTION_KEY = "Missed encryption key";
    
    private static final String WRONG_ENCRYPTION_KEY = "Wrong encryption key";
    
    /**
     * Rows per page. loadNextPage requests this many rows, and listRefresh uses it as the minimum
     * count when nothing has been loaded yet.
     */
    public static final long DEFAULT_PAGE_SIZE = 50;
    /**
     * Row indexes sent to model.FolderList start at 1. loadNextPage therefore requests
     * getRowsCount() + 1 as the first row of the next page.
     */
    public static final long DEFAULT_FIRST_ROW_INDEX = 1;
    /**
     * Pages of a folder's cached listing that PreviousFolderList keeps. 1 * 50 means at most 50
     * cached items survive leaving a folder.
     */
    public static final int DEFAULT_PAGES_IN_HISTORY = 1;
    
    /**
     * Identity marker set as the tag of paging tasks. isNewPageLoaded compares by reference, so no
     * other tag value can be mistaken for it.
     */
    private static final Object NEW_PAGE_MARKER = new Object();
    
    /**
     * Not final, because setOnlineBrowser and setPinnedBrowser replace it so that log lines show
     * which browser kind produced them.
     */
    private String TAG = "FileBrowserController";
    private AOSModel model = null;

    private String currentBox = null;
    private String currentBoxDisplayName = null;
    /**
     * Box-relative path of the shown folder. It starts with "/" and, after moveToNextFolder or
     * moveToPreviousFolder, ends with "/", so box + path is both the history key and part of the
     * task key.
     */
    private String currentPath = null;
    private String currentFolder = null;
    /**
     * Part of the task key checked by isValidFolderListTask. Changing it makes callbacks for tasks
     * started with the previous key be ignored.
     */
    private String encryptionKey = null;
    
    /**
     * Cleared together with encryptionKey in clear().
     */
    private final Map<String, String> encKeys = new LinkedHashMap<String, String>();
    
    /**
     * When not null, DownloadFile downloads this version, overriding both its version argument and
     * the selected item's own version.
     */
    private String currentVersion = null;
    
    /**
     * Rows of the current listing as SelectedItem wrappers. getRowsCount reads its size, so paging
     * offsets and the refresh depth in listRefresh depend on it. saveHistory stores a copy of it.
     */
    private final List<SelectedItem> fileList = new ArrayList<SelectedItem>();
    /**
     * Read by loadNextPage only. listRefresh uses its own parameter of the same name.
     */
    private boolean forceRenew = false;
    /**
     * Set by setOnlineBrowser. isRootFolder uses it to choose which root path applies.
     */
    private boolean isOnlineBrowser = false;

    /**
     * Pinned mode takes sub-account, box and path from each item instead of from the controller's
     * fields, lists through model.FolderList with a 0/0 row range, and replaces the adapter
     * contents on every update.
     */
    private boolean isPinnedBrowser = false;
    
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the controller. FolderUpdated uses it for the delayed retry after a failed listing.
     */
    private final Handler handler = new Handler();
    
        
    private FileBrowserStates state = FileBrowserStates.CREATED;
    private FileBrowserActivity fileBrowserActivity = null;
    private boolean isFilePicker = false;
    private boolean isMultiselectionMode = false;
    private boolean isListMode = true;
    private boolean isSearchMode = false;
    private String searchQuery = "";
    private boolean isSyncBox = false;
    /**
     * Folders entered through NextFolderList, oldest first. PreviousFolderList pops the last one
     * into currentFolderItem.
     */
    private final List<AOSFilesystemObject> currentFolders = new ArrayList<AOSFilesystemObject>();
    /**
     * Folder currently shown, or null at the root. getSelectedItemsJSON compares the selection
     * with it to decide whether to append the item name to the path.
     */
    private AOSFilesystemObject currentFolderItem;
    
    /**
     * Dialog state is kept here so it can be read back through its getter and setter after the
     * activity is recreated.
     */
    private boolean isEncryptionDialogVisible = false;
    private String encryptionKeyInDialog = null;
    private int selectionMode = SINGLE_SELECTION; 
    private AOSFilesystemObject selectedItem ;
    /**
     * Number of results in the last search response. isTooManyItemsFound compares it with 100.
     */
    private int foundItemsCount;
    
    private FailedType failedType;
    /**
     * Row count the server reported for the whole folder. It is restored from history with the
     * cached list. isAllDataLoadedFromServer compares it with the rows held, and it stays 0 until
     * the first listing or restore.
     */
    private long totalRows;
    
    /**
     * Set only by lockMagicBox in the code shown.
     */
    private boolean isMagicBoxLocked = false;

    private CreateBoxConfirmationDialog createBoxConfirmationDialog = null;
    
    /**
     * Registers with the model right away through init, so callbacks can arrive before an activity
     * is attached.
     */
    public FileBrowserController(AOSModel _model) {
        Log.i(TAG, "FileBrowserController");
        model = _model;
        
        init();
        Log.i(TAG, "Defaul page size is " + DEFAULT_PAGE_SIZE);
    }
    
    /**
     * Registers this controller for auth, folder and new-folder callbacks. It also detaches any
     * activity, so setFileBrowserActivity must be called again afterwards.
     */
    public void init() {
        model.addAuthListener(this);
        model.addFolderListener(this);
        model.addNewFolderListener(this);
        fileBrowserActivity = null;
    }
    
    /**
     * Shorthand that passes START_PHOTO_SYNC as the third argument.
     */
    public void listRefresh(boolean forceRenew, boolean fromHistory) {
        listRefresh(forceRenew, fromHistory, true);
        
    }
    /**
     * Loads additional page of data from server
     */
    public boolean loadNextPage(boolean refreshHistory) {
        // Requests the page that follows the rows already held. For example, with 50 rows loaded
        // it asks for rows 51 to 100. The task is tagged with NEW_PAGE_MARKER so FolderUpdated
        // merges it without pruning earlier rows. Returns true only when a task was started.
        Log.i(TAG, String.format("loadNextPage(%s)", refreshHistory));
        if (!this.isAllDataLoadedFromServer()) {
            //Load next page form server
            Log.w(TAG, "loadNextPage() from server");
            
            Log.w(TAG, "advanced FolderList from loadNextPage()");
            // Uses the forceRenew field, not a parameter, so the caching choice is whatever
            // setForceRenew last stored.
            AOSTask task = model.FolderList(this.currentBox, this.currentPath,
                                            this.encryptionKey, this, this.forceRenew, 
                                            this.getRowsCount() + 1, DEFAULT_PAGE_SIZE);
                    
            if (task != null) {
                task.setTag(NEW_PAGE_MARKER);
                task.setSender( this );    
                this.setState( FileBrowserStates.FOLDERLIST_REFRESHING );
                return true;
            } else {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * With 120 rows held and totalRows 120 this returns true. Before any load both values are 0,
     * so it also returns true and loadNextPage does nothing.
     */
    public boolean isAllDataLoadedFromServer() {
        return this.getRowsCount() >= this.totalRows;
    }
    
    /**
     * Shows the current folder, either from history or from the server. When logged in it first
     * tries restoreCurrentFolderFromHistory. With fromHistory false, any non-empty restore ends
     * the call. With fromHistory true, only a restored search, or a restored file list when
     * forceRenew is false, ends it. Otherwise the server is queried and the state becomes
     * FOLDERLIST_REFRESHING. When not logged in, a non-pinned browser logs in again and authUpdate
     * calls back into listRefresh, while a pinned browser restores history and lists from the
     * model with a 0/0 row range.
     */
    public void listRefresh(boolean forceRenew, boolean fromHistory, boolean startPhotoSync) {
        Log.i(TAG, String.format("listRefresh(%s)", forceRenew));
        boolean isCallFromHistory = false;
        
        if ( model.isLoggined() ) {
            if (!fromHistory) {
                // The restore already loads cached rows into fileList and sorts the adapter, so
                // returning here leaves the screen fully drawn.
                RestoreResults restoreResult = restoreCurrentFolderFromHistory();
                if ( restoreResult != RestoreResults.EMPTY) {
                    Log.i(TAG, "listRefresh() from history");
                    if (restoreResult == RestoreResults.RESTORED_SEARCHRESULT)
                        setState(FileBrowserStates.SEARCH_FINISHED);
                    else
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                    return;
                } else {
                    Log.i(TAG, "listRefresh() empty history");
                }
            } else {
                RestoreResults restoreResult = restoreCurrentFolderFromHistory(); 
                if ( restoreResult != RestoreResults.EMPTY) {
                    Log.i(TAG, "listRefresh() from history " + restoreResult);
                    //Skip search result
                    if (restoreResult == RestoreResults.RESTORED_SEARCHRESULT)  {
                        setState(FileBrowserStates.SEARCH_FINISHED);
                        return;
                    }
                    if (restoreResult == RestoreResults.RESTORED_FILELIST)  {
                        if (!forceRenew) {
                            setState(FileBrowserStates.FOLDERLIST_FINISHED);
                            return;
                        }
                    }
                    // A cached listing is on screen, so the server request that follows is a
                    // background refresh rather than a first load.
                    isCallFromHistory = true;
                } else {
                    Log.i(TAG, "listRefresh() empty history");
                }
            }
        }
               
        if (!model.isLoggined() && !isPinnedBrowser()) {
            Log.i(TAG, "listRefresh() relogin");
            // Credentials come from the app preferences stored under "Login" and "Password", with
            // "" as the default. LOGIN_STARTED is set after the call to model.Login.
            SharedPreferences prefs = model.getAppPrefs();
        
            String login    = prefs.getString("Login", "");
            String password = prefs.getString("Password", "");
        
            model.Login(login, password);
            setState(FileBrowserStates.LOGIN_STARTED);
        } else if (!model.isLoggined() && this.isPinnedBrowser) {
            RestoreResults restoreResult = restoreCurrentFolderFromHistory();
            if ( restoreResult != RestoreResults.EMPTY) {
                Log.i(TAG, "listRefresh() from history " + restoreResult);
                //Skip search result
                if (restoreResult == RestoreResults.RESTORED_SEARCHRESULT)  {
                    setState(FileBrowserStates.SEARCH_FINISHED);
                    return;
                }
                if (restoreResult == RestoreResults.RESTORED_FILELIST)  {
                    if (!forceRenew) {
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                        return;
                    }
                }
            } else {
                Log.i(TAG, "listRefresh() empty history");
            }
            Log.w(TAG, "listRefresh() from pinned db");
            Log.w(TAG, "advanced FolderList from listRefresh()");
            AOSTask task = model.FolderList(this.currentBox, this.currentPath,
                                        this.encryptionKey, this, forceRenew, 0, 0);
                
            if (task != null) {
                task.setSender( this );    
                this.setState( FileBrowserStates.FOLDERLIST_REFRESHING );
            }
        }else {
            Log.w(TAG, "listRefresh() from server");
        
            Log.w(TAG, "advanced FolderList from listRefresh()");
            
            
            // Reloads as many rows as are already shown, starting at row 1, so a refresh keeps the
            // paging depth. For example, 120 rows held means a request for rows 1 to 120, and 0
            // rows held means a request for 50.
            long rowsCountToLoad = getRowsCount();
            
            if (rowsCountToLoad <= 0) {
                rowsCountToLoad = DEFAULT_PAGE_SIZE;
            }
            
            AOSTask task = model.FolderList(this.currentBox, this.currentPath,
                                        this.encryptionKey, this, forceRenew,
                                        DEFAULT_FIRST_ROW_INDEX, rowsCountToLoad);
                
            if (task != null) {
                task.setSender( this );    
                
                if (isCallFromHistory) {
                    this.setState( FileBrowserStates.FOLDERLIST_REFRESHING );
                } else {
                    this.setState( FileBrowserStates.FOLDERLIST_STARTED );
                }
            }
        }
    }

    /**
     * The pinned browser's root is "/". The online browser's root is "/SYNC:/" for a sync box and
     * "/" otherwise. Any other browser kind always gets false.
     */
    public boolean isRootFolder() {
        boolean isRoot = false;
        if (isPinnedBrowser()) {
            isRoot = getCurrentPath().equals("/");
        } else if (isOnlineBrowser()) {
            if (isSyncBox()) {
                isRoot = getCurrentPath().equals("/SYNC:/");
            } else {
                isRoot = getCurrentPath().equals("/");
            }
        }
        return isRoot;
    }

    /**
     * Pushes selectedItem, not the argument, onto the folder stack. The caller must have passed
     * the same folder to setSelectedItem first.
     */
    public void NextFolderList(AOSFilesystemObject _folder) {
        
        moveToNextFolder(_folder);
        currentFolderItem = selectedItem;

        currentFolders.add(currentFolderItem);
        
    }

    /**
     * Appends one segment and a trailing "/", so "/docs/" with folder "a" becomes "/docs/a/".
     * Search results carry their own absolute path, which replaces currentPath instead, and pinned
     * folders use their local name. currentFolder is not updated here.
     */
    public void moveToNextFolder(AOSFilesystemObject _folder) {
        Log.d(TAG, String.format("moveToNextFolder currentPath = %s", this.currentPath));
        if (_folder instanceof AOSPinnedFolder) {
            currentPath += (((AOSPinnedFolder)_folder).getLocalName()) + "/";
        } else if (_folder instanceof AOSSearchFolder) {
            currentPath = _folder.getPath() + "/";
        } else if (_folder instanceof AOSSearchFile) {
            currentPath = _folder.getPath() + "/";
        } else {
            currentPath += (_folder.getName()) + "/";
        }
        Log.d(TAG, String.format("moveToNextFolder nextPath = %s", this.currentPath));
    }
    /**
     * Goes up one level with java.io.File. "/docs/a/" has the parent "/docs", which gets a
     * trailing "/" back, giving "/docs/". At the root, "/" has no parent in java.io.File, so
     * callers check isRootFolder first.
     */
    public void moveToPreviousFolder() {
        Log.d(TAG, String.format("moveToPreviousFolder() currentPath = %s", this.currentPath));
        File f = new File(currentPath);
        currentPath = f.getParentFile().getPath(); 
        Log.d(TAG, String.format("moveToPreviousFolder() parentPath = %s", this.currentPath));
        
        if (!currentPath.equals("/")) {
            currentPath += "/";
        }
        
        // At the top level the parent's name is "", so the title falls back to the box display
        // name, or to the pinned string resource in the pinned browser.
        currentFolder = f.getParentFile().getName();
        if (currentFolder.equals("")) {
            currentFolder = currentBoxDisplayName;
            if (isPinnedBrowser()) {
                currentFolder = fileBrowserActivity.getString(R.string.pinned);
            }
        }
        Log.d(TAG, String.format("moveToPreviousFolder() prevPath = %s", this.currentPath));
        Log.d(TAG, String.format("moveToPreviousFolder() currentFolder = %s", this.currentFolder));
    }
    
    /**
     * Trims the cached listing of the folder being left before the path changes, because
     * clearFileCache builds its key from the current path. The folder stack is then popped,
     * leaving null once it is empty.
     */
    public void PreviousFolderList() {
        clearFileCache(DEFAULT_PAGES_IN_HISTORY);
        moveToPreviousFolder();
        
        currentFolders.remove(currentFolderItem);
        int size = currentFolders.size();
        if (size > 0)
             currentFolderItem = currentFolders.get(size - 1);
        else
            currentFolderItem = null;
        
    }

    /**
     * Drops cached rows past pagesMustBeSaved pages, removing from the end. For example, 130
     * cached rows with 1 page kept leaves rows 0 to 49. The cached totalRows is left as it was, so
     * isAllDataLoadedFromServer still lets loadNextPage fetch the removed rows again.
     */
    public void clearFileCache(int pagesMustBeSaved) {
        long firstRowNumberToDelete = pagesMustBeSaved * DEFAULT_PAGE_SIZE;
        String key = getCurrentBox() + getCurrentPath();
        HistoryItem savedHistoryItem = model.History.get(key);

        if ((savedHistoryItem == null) || (savedHistoryItem.list == null)) {
            return;
        }
        
        while (savedHistoryItem.list.size() > firstRowNumberToDelete) {
            savedHistoryItem.list.remove(savedHistoryItem.list.size() - 1);
        }
    }

    /**
     * Linear search of the cached listing, using equals. It returns the cached instance rather
     * than the argument, or null when there is no cache entry or no match.
     */
    private AOSFilesystemObject getItemFromHistory(AOSFilesystemObject fileObject) {
        String key = getCurrentBox() + getCurrentPath();
        HistoryItem savedHistoryItem = model.History.get(key);
        
        if (savedHistoryItem != null) {
            List<SelectedItem> list = savedHistoryItem.list;
            if (list != null) {
                for (SelectedItem selectedItem : list) {
                    if (selectedItem.item.equals(fileObject)) {
                        return selectedItem.item;
                    }
                        
                }
            }
        }
        return null;
    }
    /**
     * Restores cached rows for box + path. A cached search wins only when the controller is
     * already in search mode and both a query and a result list are stored. Those fields are then
     * cleared, so a search is restored once. Otherwise a cached list is appended to fileList after
     * the adapter is cleared, totalRows is restored, the list is sorted folders first, image
     * downloads are cancelled and thumbnails are re-requested for the visible rows.
     */
    public RestoreResults restoreCurrentFolderFromHistory() {
        
        String key = getCurrentBox()+getCurrentPath();
        HistoryItem savedHistoryItem = model.History.get(key);
         
        if (savedHistoryItem != null) {
            List<SelectedItem> list = savedHistoryItem.list;
            List<SelectedItem> searchList = savedHistoryItem.searchList;
            if (list != null || searchList != null) {
                
                if (savedHistoryItem.searchQuery != null &&
                    isSearchMode() && searchList != null) {
                    searchQuery = savedHistoryItem.searchQuery;
                    // setSearchMode(true) sets SEARCH_WAIT. listRefresh then replaces it with
                    // SEARCH_FINISHED after this method returns.
                    setSearchMode(true);
                    setCurrentPath(savedHistoryItem.currentPath);
                    
                    
                    fileBrowserActivity.getListAdapter().clear();
                    fileList.addAll(searchList);
                    savedHistoryItem.searchList = null;
                    savedHistoryItem.searchQuery = null;
                    return RestoreResults.RESTORED_SEARCHRESULT;
                }
                
                if (list != null) {
                    
                    fileBrowserActivity.getListAdapter().clear();
                    fileList.addAll(list);
                    setTotalRows(savedHistoryItem.totalRows);
                    
                    Log.w(TAG, "addVirtualItems() from restoreCurrentFromHistory()");
                    addVirtualItems();
    
                    fileBrowserActivity.getListAdapter().sort(FolderSortModes.FOLDERFIRST);
                    model.cancelImagesDownloading();
                    refreshThumbs();
                    // The list branch returns RESTORED_INVALID_FILELIST. With fromHistory true,
                    // listRefresh goes on to request the folder from the server for this value.
                    return RestoreResults.RESTORED_INVALID_FILELIST;
                }
                    
            }
        }
        return RestoreResults.EMPTY;
    }
    
    private void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }
    
    public long getTotalRows() {
        return this.totalRows;
    }
    
    /**
     * Stores a new ArrayList built from fileList. Rows added or removed later do not change the
     * cache, although the SelectedItem objects are shared. An existing entry keeps its search
     * fields.
     */
    public void saveHistory() {
        
        
        String key = getCurrentBox()+getCurrentPath();
        
        ArrayList<SelectedItem> list = new ArrayList<SelectedItem>(fileList);
        
        HistoryItem savedHistoryItem = model.History.get(key);
        if (savedHistoryItem == null) {
        //Create new history item
            savedHistoryItem = model.new HistoryItem();
            
            model.History.put(key, savedHistoryItem);
        }

        savedHistoryItem.list = list;
        savedHistoryItem.timestamp = new Date();
        savedHistoryItem.totalRows = totalRows;
    }
    
    
    /**
     * Files the search under the folder the search started from (prevPath), while path records the
     * location the results belong to. restoreCurrentFolderFromHistory can then bring the search
     * back when that folder is shown again.
     */
    public void saveSearchAsHistory(String query, String path, String prevPath) {
    
        String key = getCurrentBox()+prevPath;
    
        ArrayList<SelectedItem> list = new ArrayList<SelectedItem>(fileList);
        
        if (model.History.containsKey(key)) {
            model.History.get(key).searchList = list;
            model.History.get(key).searchQuery = query;
            model.History.get(key).currentPath = path;
            model.History.get(key).timestamp = new Date();
            
        } else {
            HistoryItem searchItem = model.new HistoryItem();
            searchItem.searchList = list;
            searchItem.searchQuery = query;
            searchItem.currentPath = path;
            searchItem.timestamp = new Date();
            
            model.History.put(key, searchItem);
        }
            
    }

    /**
     * Forgets the cached listing of the current folder, so the next listRefresh has to query the
     * server.
     */
    public void deleteFromHistory() {
        String key = getCurrentBox()+getCurrentPath();
        model.History.remove(key);
    }
    
    /**
     * The task key uses the same format as isValidFolderListTask, so SearchUpdated accepts the
     * result only while the box, path and key are unchanged.
     */
    public void Search(String query) {
        this.setState(FileBrowserStates.SEARCH_STARTED);
        AOSTask task = null;
        
        task = model.Search(model.getCurrentSubAccountName(), this.currentBox, this.currentPath, query);
        
        task.setKey(String.format("%s%s%s%s",model.getCurrentSubAccountName(), 
                                             this.currentBox, this.currentPath, this.encryptionKey));
        
        task.setSender( this );    
    }
 
    /**
     * Builds {"FOLDER_LIST":[...],"FILE_LIST":[...]} from the selection, using box-relative paths
     * with backslashes, URL-encoded with spaces as %20. For example, with path "/docs/a/" and file
     * "b c.txt", the value is "docs\a\b c.txt", encoded as "docs%5Ca%5Cb%20c.txt". Returns null
     * when nothing is selected.
     */
    private String getSelectedItemsJSON() {
        JSONObject result_JSON_FOR_ITEMS = new JSONObject();
        JSONArray folders = new JSONArray();
        JSONArray files = new JSONArray();
        
        
        // Drops the leading "/" and turns "/" into "\". "/docs/a/" becomes "docs\a\".
        String boxpath = currentPath.substring(1).replace("/", "\\");
        if (!isMultiselectionMode()) {
            String boxpath_file = boxpath;
            // Pinned and search items live outside the current path, so their own path is used and
            // given a trailing "\" before the name is added.
            if (this.isPinnedBrowser() || this.isSearchMode()) {
                boxpath_file = selectedItem.getPath().substring(1).replace("/", "\\");
                
                if (!boxpath_file.endsWith("\\"))
                    boxpath_file += "\\";
            }
            // When the selection is the folder being shown, the path built so far already names
            // it, so no item name is appended.
            if (currentFolderItem != selectedItem) {
                boxpath_file += selectedItem.getName();
            }
            
            // The one-argument URLEncoder.encode writes spaces as "+". The replace turns them into
            // "%20".
            boxpath_file = URLEncoder.encode(boxpath_file).replace("+", "%20");
            
            if (selectedItem instanceof AOSFolder) {
                folders.put(boxpath_file);
            } else {
                files.put(boxpath_file);
            }
        } else {
            if (isMultiselectionMode()) {
                for (SelectedItem item : fileList) {
                    if (item.selected) {
                        String boxpath_file = boxpath + item.item.getName();
                        boxpath_file = URLEncoder.encode(boxpath_file).replace("+", "%20");
                        
                        
                        if (item.item instanceof AOSFolder) {
                            folders.put(boxpath_file);
                        } else {
                            files.put(boxpath_file);
                        }
                    }
                }
            }
        }
        String result = null;
        if (files.length() != 0 || folders.length() != 0) {
            try {
                result_JSON_FOR_ITEMS = result_JSON_FOR_ITEMS.put("FOLDER_LIST", folders);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                result_JSON_FOR_ITEMS = result_JSON_FOR_ITEMS.put("FILE_LIST", files);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getSelectedItemsJSON " + result_JSON_FOR_ITEMS.toString());
            
            result = result_JSON_FOR_ITEMS.toString();
        }
        return result;    
    }
    
    public boolean isPinned () {
        return isPinned(getSelectedItem());
    }
    
    /**
     * Asks the model about the item's real location. In the pinned browser this is the item's own
     * sub-account, box and path, and the item must be an AOSRegularFile for the cast to work. For
     * a search result it is the item's path plus "/". Otherwise it is the current box and path.
     */
    public boolean isPinned (AOSFilesystemObject fileObject) {
        String subAccount = model.getCurrentSubAccountName();
        String box = getCurrentBox();
        String path = getCurrentPath();
        if (isPinnedBrowser()) {
            subAccount = ((AOSRegularFile)(fileObject)).getSubAccount();
            box = ((AOSRegularFile)(fileObject)).getBox();
            path = ((AOSRegularFile)(fileObject)).getPath();
        } else if (fileObject instanceof AOSSearchFile) {
            path = fileObject.getPath() + "/";
        }
        return model.isPinned(subAccount, box, path, fileObject.getName());
    }

    /**
     * Unpins the selected regular files in multiselection mode, or only the selected item
     * otherwise. Location fields come from each item in the pinned browser. The single-item search
     * case adds "/" to the item path, matching how isPinned looks files up.
     */
    public void UnPin() {
        String subAccount = model.getCurrentSubAccountName();

            if (isMultiselectionMode()) {
                for (SelectedItem item : fileList) {
                    if (item.selected && item.item instanceof AOSRegularFile) {
                        String box = getCurrentBox();
                        String path = getCurrentPath();
                        if (isPinnedBrowser()) {
                            subAccount = item.item.getSubAccount();
                            box = item.item.getBox();
                            path = item.item.getPath();
                        }
                        
                        model.UnPin(subAccount, box, path, item.item.getName(), item.item.getVersion());
                    }
                }
            } else {
                String box = getCurrentBox();
                String path = getCurrentPath();
                if (isPinnedBrowser()) {
                    subAccount = ((AOSRegularFile)(getSelectedItem())).getSubAccount();
                    box = ((AOSRegularFile)(getSelectedItem())).getBox();
                    path = ((AOSRegularFile)(getSelectedItem())).getPath();
                } else if (isSearchMode()) {
                    path = ((AOSRegularFile)(getSelectedItem())).getPath() + "/";
                }
                model.UnPin(subAccount, box, path, getSelectedItem().getName(), getSelectedItem().getVersion());
            }
    }
    
    /**
     * In multiselection mode this toggles each selected regular file: pinned files are unpinned,
     * others are pinned. It runs only if fileList's first row is pinned or the selected files fit
     * in free external storage, and the first-row check needs a non-empty fileList. Otherwise the
     * no-free-space dialog is shown. The single-item branch always pins and makes no space check.
     */
    public void Pin() {
        String subAccount = model.getCurrentSubAccountName();

            if (isMultiselectionMode()) {
                
                List<SelectedItem> forUnpin = new ArrayList<SelectedItem>();
                if (isPinned(fileList.get(0).item) || isMultiselectSizeAppropriate(getSelectedFilesSize(fileList))) {
                    
                    for (SelectedItem item : fileList) {
                        if (item.selected && item.item instanceof AOSRegularFile) {
                            
                            String box = getCurrentBox();
                            String path = getCurrentPath();
                            if (isPinnedBrowser()) {
                                subAccount = item.item.getSubAccount();
                                box = item.item.getBox();
                                path = item.item.getPath();
                            } else if (isSearchMode()) {
                                    path = item.item.getPath() + "/";
                            }
                            if (isPinned(item.item)) {
                                model.UnPin(subAccount, box, path, item.item.getName(), item.item.getVersion());
                                forUnpin.add(item);
                            } else
                                model.Pin(item.item, subAccount, box, getCurrentBoxDisplayName(), path, getEncryptionKey());
                        }
                    }
                    
                    // In the pinned browser, unpinned files no longer belong in the list. They are
                    // removed, and re-setting FOLDERLIST_FINISHED makes the activity redraw.
                    if (isPinnedBrowser()) {
                        for (SelectedItem item : forUnpin) {
                            fileList.remove(item);
                        }
                        setState(FileBrowserStates.FOLDERLIST_FINISHED);
                        forUnpin.clear();
                    }
                } else {
                    getFileBrowserActivity().showNoFreeSpaceOnSdDialog(getFileBrowserActivity().getParent());
                }
            } else {
                String box = getCurrentBox();
                String path = getCurrentPath();
                if (isSearchMode()) {
                    path = getSelectedItem().getPath();
                }
                model.Pin(getSelectedItem(), subAccount, box, getCurrentBoxDisplayName(), path, getEncryptionKey());
            }
    }
    
    /**
     * Requests an image rendition of a file. The location is resolved the same way as in
     * getFileFromCache, so a thumbnail requested here can be found there later. Returns whatever
     * task the model starts, which may be null.
     */
    public AOSTask DownloadImage(AOSRegularFile fileObject, int _width, int _height, String _scale, boolean cropRequired) {
        AOSTask task;
        
        
        String box = getCurrentBox();
        String path = getCurrentPath();
        String subAccount = model.getCurrentSubAccountName();
        
        if (isPinnedBrowser()) {
            subAccount = fileObject.getSubAccount();
            box = fileObject.getBox();
            path = fileObject.getPath();
        } else if (isSearchMode()) {
            
            path = fileObject.getPath();
        }
        task = model.DownloadImage(subAccount, 
                                         box, 
                                         path, 
                                         fileObject.getName(), 
                                         fileObject.getVersion(), 
                                         _width, _height, 
                                         _scale, 
                                         isPinnedBrowser(), cropRequired);
        return task;
    }

    /**
     * Path of a cached rendition for the same location and size arguments as DownloadImage, or
     * null. refreshThumbs uses null to decide to download.
     */
    private String getFileFromCache(AOSRegularFile fileObject, int _width, int _height, String _scale, boolean cropRequired) {
        String box = getCurrentBox();
        String path = getCurrentPath();
        String subAccount = model.getCurrentSubAccountName();
        if (isPinnedBrowser()) {
            subAccount = fileObject.getSubAccount();
            box = fileObject.getBox();
            path = fileObject.getPath();
        } else if (isSearchMode()) {
            path = fileObject.getPath();
        }
        return model.getFileFromCache( subAccount, 
                                          box, 
                                          path, 
                                          fileObject.getName(), 
                                          fileObject.getVersion(), 
                                          isPinnedBrowser(), _width, _height, _scale, cropRequired);
    }

    /**
     * Returns null without starting a download when the model reports the pinned file missing. The
     * object must be an AOSPinnedFile for the cast.
     */
    public AOSTask downloadPinnedFileDirectly(AOSFilesystemObject fileObject) {

        String fileName = fileObject.getName();
        AOSTask task = null;

        if (!model.isExist(this, fileObject)) {
            Log.e(TAG, String.format("downloadPinedFile  File does not exit - '%s'", fileName));
        } else {
            task = model.DownloadPinnedFileDirectly((AOSPinnedFile)fileObject);
        }
        return task;

    }
    
    /**
     * null and -1 mean "not given". DownloadFile then takes the version from currentVersion or the
     * item, and the size from the item.
     */
    public AOSTask DownloadFile() {
        return this.DownloadFile(null, -1);
    }
    /**
     * Downloads the selected file into the model's temporary file. The version used is
     * currentVersion if set, then the version argument, then the item's own version. A pinned copy
     * is used only when no version argument was given, the file is pinned or the browser is
     * pinned, and the model reports it present. A fileSize of -1 is passed whenever the model is
     * in versions-preview mode.
     */
    public AOSTask DownloadFile(String version, long size) {
        AOSTask task;
        
            String filename = getSelectedItem().getName();
            String box = "";
            String subAccount = model.getCurrentSubAccountName();
            String path = "";
            String encryptionKey = null;
            
            if (isPinnedBrowser()) {
                subAccount = getSelectedItem().getSubAccount();
                box = getSelectedItem().getBox();
                path = getSelectedItem().getPath();
                encryptionKey = ((AOSPinnedFile)(getSelectedItem())).getEncryptionKey();
            } else if (isSearchMode()) {
                box = getCurrentBox();
                path = getSelectedItem().getPath() + "/";
                encryptionKey = this.encryptionKey;
            } else {
                box = getCurrentBox();
                path = getCurrentPath();
                encryptionKey = this.encryptionKey;
            }
                
            // For example, path "/docs/" and name "a.txt" give the remote path "/docs/a.txt".
            File remoteFilePath = new File(path, filename);
            File localFilePath = model.getTmpFile(subAccount, box, path, filename);
            
            String versionToDownload = null;
            if (currentVersion == null) {
                if (version != null) {
                    versionToDownload = version;
                } else {
                    versionToDownload = selectedItem.getVersion();
                }
            } else {
                versionToDownload = currentVersion;
            }
            if (version == null && (isPinnedBrowser() || isPinned()) && model.isPresent(getSelectedItem(), subAccount, box, path)) {
                    
                AOSRegularFile pinnedFile = null;
                if (!(getSelectedItem() instanceof AOSPinnedFile)) {
                    // For a listed file, the model is asked for its pinned counterpart. If it has
                    // none, the selected item itself is used as the pinned file.
                    pinnedFile = model.getPinnedFile((AOSRegularFile)getSelectedItem(), subAccount, box, path);
                }
                if (pinnedFile == null) {
                    pinnedFile = (AOSRegularFile)getSelectedItem();
                }
                
                // Without a chosen version the pinned download path is used. With currentVersion
                // set, that version is fetched like a normal download, using the pinned file's
                // name.
                if (currentVersion == null) {
                    task = model.DownloadPinnedFile(pinnedFile, encryptionKey);
                } else {
                    long fileSize = -1;
                    if (!model.isVersionsPreview()) {
                        if (size > -1) {
                            fileSize = size;
                            Log.i(TAG, "File size defined " + fileSize);
                        } else {
                            fileSize = pinnedFile.getSize();
                            Log.i(TAG, "File size from downoading file " + fileSize);
                        }
                    }
                    Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s)", 
                          box, 
                          path + pinnedFile.getName(), 
                          currentVersion,
                          localFilePath.toString(),
                          fileSize + "",
                          encryptionKey
                          ));
                    
                    task = model.DownloadFile(subAccount, 
                                              box, 
                                              path + pinnedFile.getName(), 
                                              currentVersion,
                                              localFilePath.toString(),
                                              fileSize, 
                                              encryptionKey, 
                                              null);
                }
            } else {
                long fileSize = -1;
                if (!model.isVersionsPreview()) {
                    if (size > -1) {
                        fileSize = size;
                        Log.i(TAG, "File size defined " + fileSize);
                    } else {
                        fileSize = ((AOSRegularFile)selectedItem).getSize();
                        Log.i(TAG, "File size from list " + fileSize);
                    }
                }
                
                Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s, %s, %s)", 
                      box, 
                      remoteFilePath.toString(), 
                      versionToDownload,
                      localFilePath.toString(),
                      fileSize + "",
                      encryptionKey
                      ));
                task = model.DownloadFile(subAccount, 
                                          box, 
                                          remoteFilePath.toString(), 
                                          versionToDownload, 
                                          localFilePath.toString(), 
                                          fileSize,
                                          encryptionKey, 
                                          null);
            }
            
            return task;        
    }
    
    /**
     * Handles the end of a create or upload task whose tag is the placeholder item it replaces.
     * Tasks without a sender are ignored. A virtual folder or file becomes a real AOSFolder or
     * AOSRegularFile, swapped into the adapter when the task belongs to the finished or refreshing
     * view, or written into the cached listing of its parent folder otherwise. The history is then
     * saved if the task matches the view.
     */
    public void Created(AOSTask task) {
        Log.i(TAG, "Created");
        if (task != null) {
            if ( task.getSender() == null ) {
                Log.i(TAG, "Created no sender");
                return;
            }
            if (task.error() != null) {
                Log.i(TAG, "Create-upload error");
                // && binds tighter than ||, so an interrupted task always triggers the refresh,
                // while a service error does only when its code is the read-only-account code.
                if (task.error().getType() == AOSErrorType.INTERRUPTED_TASK_ERROR
                        || task.error().getType() == AOSErrorType.SERVICE_ERROR
                        && task.error().getServiceError().getCode() == AOSServiceError.SERVICE_ERROR_ACCOUNT_IS_READONLY) {
                    listRefresh(false, true, START_PHOTO_SYNC);
                } else {
                    if ( isValidFolderListTask(task) && !isSearchMode() ) {
                        fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                    }
                }
                return;
            }
            if (task.getTag() != null) {
                Log.i(TAG, "Update virtual item");
                AOSFilesystemObject item = ((AOSFilesystemObject)task.getTag());
                if (item instanceof AOSVirtualFolder) {
                    AOSVirtualFolder folder = (AOSVirtualFolder)item;
                    Log.i(TAG, item.getName());
                    AOSFolder newFolder = new AOSFolder();
                    newFolder.setModifiedDateTime(new Date());
                    newFolder.setLastBackupDateTime(new Date());
                    newFolder.setName(folder.getName());
                    newFolder.setVersion("");
                    
                    // The adapter is edited only when it shows the folder the task belongs to and
                    // is not in search mode. Otherwise the placeholder's own box + path selects
                    // the cached listing to update.
                    if ( isValidFolderListTask(task) && !isSearchMode() && 
                    		(getState() == FileBrowserStates.FOLDERLIST_FINISHED ||
                    		getState() == FileBrowserStates.FOLDERLIST_REFRESHING)) {
                        
                        boolean deleted = fileBrowserActivity.getListAdapter().deleteItem(folder);
                        Log.i(TAG, "Deleted = " + deleted);
                        
                        fileBrowserActivity.getListAdapter().add(newFolder);
                        
                        fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                        
                        fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                    } else {
                        String key = item.getBox() + item.getPath();
                        HistoryItem savedHistoryItem = model.History.get(key);
                        
                        if (savedHistoryItem != null) {
                            List<SelectedItem> list = savedHistoryItem.list;
                            if (list != null) {
                                // The real folder is appended only if an equal entry is not
                                // already cached, so repeated callbacks do not add duplicates.
                                boolean exist = false;
                                for (SelectedItem selectedItem : list) {
                                    if (selectedItem.item.equals(newFolder)) {
                                        exist = true;
                                        break;
                                    }    
                                }
                                
                                if (!exist) {
                                    list.add(new SelectedItem(newFolder, false));
                                }
                            }
                        }
                    }
                } else if (item instanceof AOSVirtualFile) {
                    String parentFolderItemPath = item.getBox() + item.getPath();
                    // A pinned file that was just replaced makes the model rebuild its pinned
                    // list, so the pin reflects the new upload.
                    if (model.isPinned(item.getSubAccount(), item.getBox(), item.getPath(), item.getName())) {
                        model.refreshPinnedList();
                    }
                    AOSVirtualFile file = (AOSVirtualFile)item;


                    Log.i(TAG, item.getName());
                    AOSRegularFile newFile = new AOSRegularFile();
                    newFile.setLastBackupDateTime(new Date());
                    newFile.setModifiedDateTime(new Date());
                    newFile.setName(file.getName());
                    newFile.setVersion(file.getVersion());
                    // An empty version is stored instead of null, so later string uses of the
                    // version do not receive null.
                    if (newFile.getVersion() == null) {
                        newFile.setVersion("");
                    }
                    
                    newFile.setSize(file.getSize());

                    if ( isValidFolderListTask(task) && !isSearchMode() &&
                    		(getState() == FileBrowserStates.FOLDERLIST_FINISHED ||
                            getState() == FileBrowserStates.FOLDERLIST_REFRESHING)) {
                        boolean deleted = fileBrowserActivity.getListAdapter().deleteItem(file);
                        Log.i(TAG, "Deleted = " + deleted);
                        
                        fileBrowserActivity.getListAdapter().add(newFile);
                        
                        fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                        fileBrowserActivity.getListAdapter().notifyDataSetChanged();
                        
                        refreshThumbs();
                        
                    } else {
                        String key = item.getBox() + item.getPath();
                        HistoryItem savedHistoryItem = model.History.get(key);
                        
                        if (savedHistoryItem != null) {
                            List<SelectedItem> list = savedHistoryItem.list;
                            if (list != null) {
                                SelectedItem selectedItem = null;
                                for (SelectedItem search : list) {
                                    if (search.item.equals(newFile)) {
                                        selectedItem = search;
                                        break;
                                    }
                                }
                                // Drops the cached entry equal to the new file, if there is one
                                // (remove(null) changes nothing), and appends the real file, so
                                // the cache holds it once.
                                list.remove(selectedItem);
                                list.add(new SelectedItem(newFile, false));
                            }
                        }
                    }    
                }    
            }
            if ( isValidFolderListTask(task) && !isSearchMode() ) {
                saveHistory();
                fileBrowserActivity.getListAdapter().notifyDataSetChanged();
            }
            
        }
    }

    public void PropertiesUpdated(AOSTask task) {
    }
    /**
     * Applies a folder listing to the screen. Tasks are skipped while the model is in search mode
     * or when their key belongs to another view. Errors lead to the encryption dialog, an empty
     * folder, a failure state, or a delayed retry. A successful listing fills an empty adapter or
     * is merged into a filled one, and unless it is a next-page result, rows missing from the
     * response are pruned. The history is then saved, the list sorted, the state set to
     * FOLDERLIST_FINISHED and thumbnails refreshed.
     */
    public void FolderUpdated(AOSTask task) {
        Log.i(TAG, "FolderUpdated");
        if (task != null) {
            
            if (model.isSearchMode()) {
                return;
            }
            
            // A foreign task is only accepted when it reports a missing box for the current path
            if ( !isValidFolderListTask(task) ) {
                // String.format writes a null encryption key as "null". A key ending in
                // currentPath + "null", such as "acctBox1/docs/null", therefore means a key-less
                // request for this same path.
                if (!(task.error() != null && task.error().getServiceError() != null && 
                    task.error().getServiceError().getCode() == BOX_NOT_FOUND_ERROR_CODE &&
                	task.getKey() != null && task.getKey().endsWith(getCurrentPath() + "null"))
                	) {
                    return;
                }
            }
            
            // The activity sees every accepted task, including failed ones, before the controller
            // changes state.
            fileBrowserActivity.FolderUpdated(task);
            
            boolean showEmptyFolder = false;
            
            if (task.error() != null) {
                //Set fail type not equal to BOX_DATA_CORRUPTED
                setFailedType(FailedType.OTHER);
                if (task.error().getType() == AOSErrorType.SERVICE_ERROR && 
                        (task.error().getServiceError().getDescription().equals(MISSED_ENCRYPTION_KEY)
                            || task.error().getServiceError().getCode() == WRONG_KEY_SERVICE_ERROR_CODE)) {
                    setState(FileBrowserStates.FOLDERLIST_FINISHED);
                    
                    // A wrong key that was actually supplied is reset in the keys manager for this
                    // box, and a message is shown before the key is asked for again.
                    if (task.error().getServiceError().getCode() == WRONG_KEY_SERVICE_ERROR_CODE 
                    		&& getEncryptionKey() != null) {
                    		model.getKeysManager().resetKey(currentBox);
                        AppHelper.showMessage(getFileBrowserActivity(), fileBrowserActivity.getString(R.string.encription_wrong_key));
                    }

                    try {
                        fileBrowserActivity.showEncryptionDialog();
                        
                        // The cached listing is dropped after the dialog is shown, so the next
                        // refresh does not restore rows tied to the rejected key.
                        deleteFromHistory();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else {

                    if (task.error().getServiceError() != null) {
                        if (task.error().getServiceError().getCode() == BOX_DATA_CORRUPTED_CODE) {
                            setFailedType(FailedType.BOX_DATA_CORRUPTED);
                            Log.e(TAG, "BOX_DATA_CORRUPTED");
                        }
                        // A missing path is shown as an empty folder. The error path then
                        // continues into the success code with a new, empty AOSFolder instead of
                        // returning.
                        if (task.error().getServiceError().getCode() == PATH_NOT_FOUND_ERROR_CODE) {
                            showEmptyFolder = true;
                            Log.e(TAG, "PATH_NOT_FOUND_ERROR_CODE");
                        }
                        if (!showEmptyFolder)
                        	setState(FileBrowserStates.FOLDERLIST_FAILED);
                    } else if ( AOSModel.isNoConnectionError( task.error() ) ) {
                        setState(FileBrowserStates.NO_CONNECTION);
                    } else {
                        setState(FileBrowserStates.FOLDERLIST_FAILED);
                        ErrorDialog.ShowError(getFileBrowserActivity(), task.error());
                        //Try to refresh after some time
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                listRefresh(false, true, START_PHOTO_SYNC);        
                            }
                        }, 5*1000);
                    }
                    
                    if (!showEmptyFolder)
                    	return;
                }
            }
            
            try {
                AOSFolder folder;
                // The controller's own search flag is checked here. The model's search flag was
                // already checked at the top of the method.
                if (isSearchMode) {
                    return;
                } else {
                    if (showEmptyFolder) {
                        folder = new AOSFolder();
                    } else {
                        folder = ((AOSFolder)task.dataObject());
                    }
                }
                
                this.totalRows = folder.getTotalRows();
                
                // The pinned browser rebuilds its list on every update, so the response replaces
                // the adapter contents instead of being merged into them.
                if (isPinnedBrowser()){
                    fileBrowserActivity.getListAdapter().clear();
                }
                
                Log.i(TAG, "folder.subitems.size() = " + folder.subitems.size());
                if (fileBrowserActivity.getListAdapter().getCount() == 0) {
                    for (int i = 0; i < folder.subitems.size(); i ++) {
                        
                        try {
                            
                            AOSFilesystemObject item = folder.subitems.get(i);
                            
                            if (item != null)
                                fileBrowserActivity.getListAdapter().add(item);
                            else Log.w(TAG, "item is null");
                        } catch (Exception ex) {
                            setState( FileBrowserStates.FOLDERLIST_FAILED );
                            ex.printStackTrace();
                        }
                    }
                } else {
                    AOSFilesystemObject item;
                    Log.i(TAG, "MERGE");
                    for (int i = 0; i < folder.subitems.size(); i ++) {
                        
                        try {
                            item = folder.subitems.get(i);
                            if (item != null) {
                                if (!fileBrowserActivity.getListAdapter().contains(item)) {
                                    fileBrowserActivity.getListAdapter().add(item);
                                    Log.i(TAG, "add " + item.getName());
                                } else {
                                    SelectedItem selItem = fileBrowserActivity.getListAdapter().getItem(item);
                                    selItem.item = item;
                                    if (item instanceof AOSRegularFile && !(item instanceof AOSVirtualFile)) {
                                        selItem.transparent = false;
                                    }
                                    Log.i(TAG, "update " + item.getName());
                                }
                            } else Log.w(TAG, "item is null");
                        } catch (Exception ex) {
                            setState( FileBrowserStates.FOLDERLIST_FAILED );
                            ex.printStackTrace();
                        }
                    }
                    
                    // A page result covers only later rows, so pruning against it would delete
                    // every earlier row. For a full refresh, each row of fileList not found in the
                    // response by equals is removed. The scan restarts after each removal, so it
                    // costs up to n*n comparisons.
                    if (!isNewPageLoaded(task)) {
                        boolean again = true;
                        
                        while (again) {
                            again = false;
                            for (int i = 0; i < fileList.size(); i++) {
                                if ( !listHasEqual(folder.subitems, fileList.get(i).item )) {
                                    Log.i(TAG, "remove " + fileList.get(i).item);
                                    fileList.remove(i);
                                    again = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                Log.i(TAG, "fileBrowserActivity.getListAdapter().getCount() = " 
                                +  fileBrowserActivity.getListAdapter().getCount());
                
                // Each pinned item is marked as downloading while the model has no local copy of
                // it. All items here must be AOSPinnedFile for the cast.
                if (isPinnedBrowser()) {
                    Log.i(TAG, "file status FolderUpdated()");
                    for (int i = 0; i < folder.subitems.size(); i ++) {
                        if (!model.isPresent(this, folder.subitems.get(i))) {
                            fileBrowserActivity.getListAdapter().setDownloadingForItem((AOSPinnedFile)(folder.subitems.get(i)), true);
                            Log.i(TAG, "file status " + folder.subitems.get(i).getName() + " downloading = true");
                        } else {
                            fileBrowserActivity.getListAdapter().setDownloadingForItem((AOSPinnedFile)(folder.subitems.get(i)), false);
                            Log.i(TAG, "file status " + folder.subitems.get(i).getName() + " downloading = false");
                        }
                            
                    }
                }
                
                // The history is saved after the merge and before sorting, so the cache holds
                // exactly the rows of this listing.
                this.saveHistory();
                
                Log.w(TAG, "addVirtualItems() from FolderUpdated");
                addVirtualItems();
    
                fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
                 
                setState( FileBrowserStates.FOLDERLIST_FINISHED );
            } catch (Exception ex) {
                ex.printStackTrace();
                
                int count = 0;
                if (fileBrowserActivity.getListAdapter()  != null) 
                    count = fileBrowserActivity.getListAdapter().getCount();
                
                setState( FileBrowserStates.FOLDERLIST_FAILED );
            }
            
            refreshThumbs();
            Log.i("FolderList", "folder updated");
        }
    }
    /**
     * Compares by reference with NEW_PAGE_MARKER, so only tasks tagged in loadNextPage count as
     * page loads.
     */
    private boolean isNewPageLoaded(AOSTask task) {
        return task != null && task.getTag() == NEW_PAGE_MARKER;
    }
    
    private void setFailedType(FailedType failedType) {
        this.failedType = failedType;
    }
    
    public FailedType getFailedType() {
        return this.failedType;
    }
    /**
     * Linear search with item.equals, used to prune fileList rows that are missing from a
     * refreshed listing.
     */
    private static boolean listHasEqual(List<AOSFilesystemObject> list, AOSFilesystemObject item) {
        for (int i = 0; i < list.size(); i++) {
            if (item.equals(list.get(i)))
                return true;
        }
        return false;
    }
    
    /**
     * Accepts a task only if its key equals sub-account + box + path + encryption key. For
     * example, "acct", "Box1", "/docs/" and a null key give "acctBox1/docs/null". A task started
     * for another folder, or before a key change, is rejected. A task without a key is always
     * rejected.
     */
    public boolean isValidFolderListTask(AOSTask _task) {
        String key = _task.getKey();
        if (key != null)
            return key.equals(String.format("%s%s%s%s", model.getCurrentSubAccountName(), 
                                                        this.currentBox, this.currentPath, this.encryptionKey));
        
        return false;
    }
    
    /**
     * Only logs and returns false. Callers ignore the result.
     */
    public boolean addVirtualItems() {
        Log.w(TAG, "addVirtualItems()");
        return false;
    }
    
    /**
     * Loads thumbnails for up to 16 rows, starting at the first visible one. For example, with
     * first visible row 10 and 20 rows, rows 10 to 19 are checked. Only non-virtual regular files
     * with picture names are handled: a cached square rendition of the maximum thumbnail size is
     * set straight away, and otherwise a download is started with the file name as its key.
     * Exceptions are caught and logged, so thumbnails never break a listing.
     */
    private void refreshThumbs() {
        Log.i(TAG, "refreshThumbs()");
        
        try {
        
            final int maxThumbSize = this.model.getUIHelper().getMaximumPictureThumbSize();
            
            int startPos = fileBrowserActivity.getListFirstVisiblePosition();
            int numberPosToLoad = 16;
            int listCount = fileBrowserActivity.getListAdapter().getCount();
            Log.i(TAG, String.format("refreshThumbs() start from %s load %s items for list size %s", startPos, numberPosToLoad, listCount));
            
            for (int pos = startPos; pos < startPos + numberPosToLoad && pos <listCount; pos++) {
                
                //Virtual files are skipped from thumb downloading
                if (fileBrowserActivity.getListAdapter().getItem(pos) instanceof AOSVirtualFile) 
                        continue;
                    
                if (fileBrowserActivity.getListAdapter().getItem(pos) instanceof AOSRegularFile) {
                    
                    File fileToLoadThumb = new File(((AOSFilesystemObject)fileBrowserActivity.getListAdapter().getItem(pos)).getName());
                    if (FileUtilities.isFilePicture(fileToLoadThumb.getName())) 
                    {
                        String cachedThumbnailFileName = 
                            getFileFromCache((AOSRegularFile)fileBrowserActivity.getListAdapter().getItem(pos), 
                                             maxThumbSize, 
                                             maxThumbSize, 
                                             "fill", 
                                             false);
    
                        if (cachedThumbnailFileName != null) {
    
                            Log.i(TAG, "Cache file exists "+ cachedThumbnailFileName);
                            File f = new File(cachedThumbnailFileName);
                            Log.i(TAG, "refreshThumbs()end Image obtained" + f.getName());
                            Log.i(TAG, "refreshThumbs()end Image obtained" + f.length() + " B");
                            try {
                                getFileBrowserActivity().getListAdapter().setImageForItem(
                                        ((AOSFilesystemObject)fileBrowserActivity.getListAdapter().getItem(pos)).getName(),
                                        f.getAbsolutePath()
                                        );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            } else {
                                AOSTask task = DownloadImage((AOSRegularFile)fileBrowserActivity.getListAdapter().getItem(pos), 
                                                maxThumbSize, 
                                                maxThumbSize, 
                                               "fill", 
                                               false);
                                if (task != null) {
                                    task.setKey(fileToLoadThumb.getName());
                                    Log.i(TAG, "refreshThumbs() Image download started " + fileToLoadThumb.getName());
                                } else {
                                    Log.i(TAG, "refreshThumbs() Image download failed " + fileToLoadThumb.getName());
                                }
                            }
                    } else
                        continue;
                } 
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Forwards only tasks that have a sender, and only while an activity is attached.
     */
    public void LinksObtained(AOSTask task) {
        if ((task != null) && (task.getSender() != null) && (fileBrowserActivity != null)) {
            fileBrowserActivity.LinksObtained(task);
        }
    }
    public void FileDownloaded(AOSTask _task) {
    }
    
    public void ImageDownloaded(AOSTask _task) {
    }
    
    /**
     * Applies search results for the current view while in search mode. Missing-key and wrong-key
     * errors are recognised by their description strings and reopen the encryption dialog. The
     * wrong-key message appears only if the model holds a key. Results are appended to the
     * adapter, counted for isTooManyItemsFound and sorted, and any exception turns into
     * SEARCH_FAILED.
     */
    public void SearchUpdated(AOSTask task) {
        if ((task == null) || !isValidFolderListTask(task) || !isSearchMode()) {
            return;
        }
        
        if (task.error() != null) {
            if (task.error().getType() == AOSErrorType.SERVICE_ERROR && 
                    (task.error().getServiceError().getDescription().equals(MISSED_ENCRYPTION_KEY)
                    || task.error().getServiceError().getDescription().equals(WRONG_ENCRYPTION_KEY))) {
                
                if (task.error().getServiceError().getDescription().equals(WRONG_ENCRYPTION_KEY) && 
                        model.getEncryptionKey() != null) {
                    AppHelper.showMessage(fileBrowserActivity, fileBrowserActivity.getString(R.string.encription_wrong_key));
                }
                try {
                    fileBrowserActivity.showEncryptionDialog();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ( AOSModel.isNoConnectionError( task.error() ) ) {
                setState(FileBrowserStates.NO_CONNECTION);
            } else {
                ErrorDialog.ShowError(fileBrowserActivity, task.error());
                setState(FileBrowserStates.SEARCH_FAILED);
            }
            return;
        }
        
        try {
            AOSSearchResult searchResult = ((AOSSearchResult)task.dataObject());

            foundItemsCount = searchResult.subitems.size();
            Log.d("aMountOfFoundedItems", "" + foundItemsCount);
            for (int i = 0; i < searchResult.subitems.size(); i ++) {
                fileBrowserActivity.getListAdapter().add(searchResult.subitems.get(i));
            }
            fileBrowserActivity.getListAdapter().sort(model.getFolderSortMode());
            
            setState(FileBrowserStates.SEARCH_FINISHED);
        } catch (Exception ex) {
            ex.printStackTrace();
            setState(FileBrowserStates.SEARCH_FAILED);
        }
        
        Log.i(TAG, "search updated");
        refreshThumbs();
    }
        
    //AOSAuthListener
    public void authUpdate( AOSTask _task ) {
        
        // Tasks keyed "pingLogin" are ignored. A successful login marks the model as logged in and
        // calls listRefresh(false, REFRESH_HISTORY), which continues the listing that listRefresh
        // left waiting when it started the re-login.
        Log.w(TAG, "authUpdate");
        if ( (_task != null) ) {
            if ("pingLogin".equals(_task.getKey())) {
                Log.w(TAG, "authUpdate ping");   
                return;
            }
    
            if (_task.error() != null) {
                if ( AOSModel.isNoConnectionError( _task.error() ) ) {
                    setState(FileBrowserStates.NO_CONNECTION);
                } else {
                    setState(FileBrowserStates.LOGIN_FAILED);
                    ErrorDialog.ShowError(getFileBrowserActivity(), _task.error());
                }
            } else {
                setState(FileBrowserStates.LOGIN_FINISHED);
                model.setLoggined(true);
                
                listRefresh(false, REFRESH_HISTORY);
            }
        }
    }
    
    public void authFailed( AOSTask _task ) {
        // Apart from the ignored "pingLogin" tasks, every task reaching this method ends in
        // LOGIN_FAILED, whether or not it carries an error.
        Log.w(TAG, "authFailed");
        if ( (_task != null) ) {
            if ("pingLogin".equals(_task.getKey())) {
                Log.w(TAG, "authUpdate ping");
                return;
            }
            if (_task.error() != null) {
                setState(FileBrowserStates.LOGIN_FAILED);
            } else {
                if (_task.error() != null) {
                    if ( !AOSModel.isNoConnectionError( _task.error() ) && model.isConnection()  ) {  
                        setState(FileBrowserStates.LOGIN_FAILED);
                        ErrorDialog.ShowError(getFileBrowserActivity(), _task.error());
                    } else {
                        setState(FileBrowserStates.NO_CONNECTION);
                    } 
                } else {
                    setState(FileBrowserStates.LOGIN_FAILED);
                }
            }
        }
    }
    
    public void setFileBrowserActivity(FileBrowserActivity fileBrowserActivity) {
        this.fileBrowserActivity = fileBrowserActivity;
    }
    
    public FileBrowserActivity getFileBrowserActivity() {
        return fileBrowserActivity;
    }
    
    /**
     * The only channel from the controller to the UI. The field is updated first, so
     * OnStateChanged already sees the new state through getState().
     */
    public void setState(FileBrowserStates _state) {
        
        Log.i(TAG, this.state.toString()+ " to " + _state.toString()); 
        
        this.state = _state;
        
        if (getFileBrowserActivity() != null)
            fileBrowserActivity.OnStateChanged(); 
    }
    
    public FileBrowserStates getState() {
        return this.state;
    }
    
    public void setCurrentBox(String currentBox) {
        this.currentBox = currentBox;
    }
    
    public String getCurrentBox() {
        return this.currentBox;
    }

    public void setCurrentBoxDisplayName(String currentBoxDisplayName) {
        this.currentBoxDisplayName = currentBoxDisplayName;
    }
    
    public String getCurrentBoxDisplayName() {
        return this.currentBoxDisplayName;
    }

    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
    }
    
    public String getCurrentPath() {
        return this.currentPath;
    }
    
    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
    }

    public String getCurrentFolder() {
        return this.currentFolder;
    }
    
    
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
    
    public String getEncryptionKey() {
        return this.encryptionKey;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getCurrentVersion() {
        return this.currentVersion;
    }
    public List<SelectedItem> getFileList() {
        return fileList;
    }
    
    public void setForceRenew(boolean forceRenew) {
        this.forceRenew = forceRenew;
    }
    
    public boolean isForceRenew() {
        return forceRenew;
    }

    /**
     * Renames the log tag whichever value is passed.
     */
    public void setOnlineBrowser(boolean isOnlineBrowser) {
        TAG = "FileBrowserControllerOB";
        this.isOnlineBrowser = isOnlineBrowser;
    }

    public boolean isOnlineBrowser() {
        return this.isOnlineBrowser;
    }
    
    public void setPinnedBrowser(boolean isPinnedBrowser) {
        TAG = "FileBrowserControllerPB";
        this.isPinnedBrowser = isPinnedBrowser;
    }

    public boolean isPinnedBrowser() {
        return this.isPinnedBrowser;
    }
    
    /**
     * Also pushes the mode into the adapter when an activity is attached. Otherwise the adapter is
     * not updated until this is called again.
     */
    public void setMultiselectionMode(boolean isMultiselectionMode) {
        this.isMultiselectionMode = isMultiselectionMode;
        if (fileBrowserActivity != null)
            this.fileBrowserActivity.getListAdapter().setMultiselectionMode(isMultiselectionMode);
    }

    public boolean isMultiselectionMode() {
        return this.isMultiselectionMode;
    }
    
    public void setListMode(boolean isListMode) {
        this.isListMode = isListMode;
        if (fileBrowserActivity != null)
            this.fileBrowserActivity.getListAdapter().setListMode(isListMode ? FileListAdapter.LIST_MODE : FileListAdapter.THUMB_MODE);
    }

    /**
     * Search results are always shown as a list, whatever the stored mode.
     */
    public boolean isListMode() {
        return isListMode || isSearchMode();
    }
    
    public void setSelectedItem(AOSFilesystemObject selectedItem) {
        this.selectedItem = selectedItem;
    }
    
    public AOSFilesystemObject getSelectedItem() {
        return selectedItem;
    }
    
    /**
     * Entering search mode sets SEARCH_WAIT. Leaving it keeps the current state.
     */
    public void setSearchMode(boolean _isSearchMode) {
        this.isSearchMode = _isSearchMode;
        
        if (_isSearchMode) 
            setState(FileBrowserStates.SEARCH_WAIT);
    }
    
    public boolean isSearchMode() {
        return this.isSearchMode;
    }
    
    public void setSyncBox(boolean isSyncBox) {
        this.isSyncBox = isSyncBox;
    }

    public boolean isSyncBox() {
        return this.isSyncBox;
    }
    
    
    public void setFilePicker(boolean isFilePicker) {
        this.isFilePicker = isFilePicker;
    }

    public boolean isFilePicker() {
        return this.isFilePicker;
    }
    
    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public int getSelectionMode() {
        return this.selectionMode;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }
    
    
    
    public void setEncryptionDialogVisible(boolean isEncryptionDialogVisible) {
        this.isEncryptionDialogVisible = isEncryptionDialogVisible;
    }
    
    public boolean isEncryptionDialogVisible() {
        return this.isEncryptionDialogVisible;        
    }
    
    public void setEncryptionKeyInDialog(String encryptionKeyInDialog) {
        this.encryptionKeyInDialog = encryptionKeyInDialog;
    }
    
    public String getEncryptionKeyInDialog() {
        return this.encryptionKeyInDialog;    
    }
    
    @Override
    public void Deleted(AOSTask task) {
        Log.i(TAG, "Deleted()");
        if (task == null) {
            Log.e(TAG, "Deleted() task is null");    
        } else {
            if (task.error() != null) {
                if (task.getKey() != null) {
                    Log.i(TAG, "delete error " + task.getKey());    
                } else {
                    Log.i(TAG, "delete error from search");
                }
                
                AppHelper.showMessage(fileBrowserActivity, fileBrowserActivity.getString(R.string.delete_fail));
                
                if (getCurrentPath().equals(task.getKey()) && getState() == FileBrowserStates.FOLDERLIST_FINISHED) {
                    listRefresh(false, REFRESH_HISTORY);
                }
            }
        }
    }
    
    /**
     * Assigns the state field directly, so the activity is not notified. The path is reset to "/"
     * and all keys are cleared, while box, history and fileList are kept.
     */
    public void clear() {
        state = FileBrowserStates.CREATED;
        
        setCurrentPath("/");
        
        encKeys.clear();
        encryptionKey = null;
    }
    
    public boolean drawAsPhotoSyncFolder(AOSFolder item) {
        return false;
    }
    
    /**
     * Removes only the first row equal to the file, without touching the adapter or the history.
     */
    public void deleteOnlyFromList(AOSRegularFile fileObject) {
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).item.equals(fileObject)) {
                fileList.remove(i);
                break;
            }
        }
    }
    /**
     * True only while the state is FOLDERLIST_FAILED and the failure was marked as corrupted box
     * data, by FolderUpdated or lockMagicBox.
     */
    public boolean isBoxDataCorrupted() {
        return getState().equals(FileBrowserStates.FOLDERLIST_FAILED) && 
                getFailedType() == FailedType.BOX_DATA_CORRUPTED;
    }
    /**
     * Updates the virtual placeholder of a matching upload task, so the task's tag must be an
     * AOSVirtualFile. The percentage is 100L * progress / size, so progress 512 of size 2048 gives
     * 25. A zero size shows 50 instead of dividing by zero, and the long arithmetic keeps large
     * files from overflowing.
     */
    public void OnProgressChanged(AOSTask task) {
        if (task != null) {
            Log.i(TAG, "Progress changed " + task.progress() + " - " + task.getKey());
            if (isValidFolderListTask(task)) {
                            
                AOSVirtualFile file = (AOSVirtualFile)task.getTag();
                file.setTask(task);
                if (file.getSize() == 0) {
                    file.setProgress(50);
                } else {
                    file.setProgress(100L * task.progress() / file.getSize());
                }
                if (getFileBrowserActivity() != null && getFileBrowserActivity().getListAdapter() != null) {
                    getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
                }
            }
            if (getFileBrowserActivity() != null && getFileBrowserActivity().getListAdapter() != null) {
                getFileBrowserActivity().getListAdapter().notifyDataSetChanged();
            }
        }
    }
    
    public void notifyDataSetChanged() {
        if (fileBrowserActivity != null) {    
            FileListAdapter adapter = fileBrowserActivity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * 100 or more results counts as too many. The count comes from the last SearchUpdated.
     */
    public boolean isTooManyItemsFound() {
        if (foundItemsCount >= 100) {
            Log.d("amount of founded items", "" + foundItemsCount);
            return true;
        }
        else 
            return false;
    }
    /**
     * Reports the box the same way as corrupted data, so isBoxDataCorrupted returns true until the
     * state changes.
     */
    public void lockMagicBox() {
        isMagicBoxLocked = true;
        setFailedType(FailedType.BOX_DATA_CORRUPTED);
        setState(FileBrowserStates.FOLDERLIST_FAILED);
    }
    
    public boolean isMagicBoxLocked() {
        return this.isMagicBoxLocked;
    }
    

    public void setCreateBoxConfirmationDialog (CreateBoxConfirmationDialog createBoxConfirmationDialog) {
        this.createBoxConfirmationDialog = createBoxConfirmationDialog;
    }
    
    public CreateBoxConfirmationDialog getCreateBoxConfirmationDialog () {
        return this.createBoxConfirmationDialog;
    }
/**
 * Checks for file size and returns true if size is appropriate
 * */
    public boolean isAppropriateSize(AOSFilesystemObject itemfile) {
     // Folders always pass. A file passes only if its size is strictly below the free bytes on
     // external storage, so a 100 MB file with exactly 100 MB free fails.
     boolean appropriate = false;  
	long freeSdcardsize = FileUtilities.getAvailableDirSize(Environment.getExternalStorageDirectory().getAbsolutePath());
	Log.d("freeSdcard size is", "" + freeSdcardsize);
	if (itemfile.isFolder())
	{	
		appropriate=true;	
	}		
	else if (!itemfile.isFolder())	
	{
		AOSRegularFile item=(AOSRegularFile)itemfile;
		if (item.getSize() >= freeSdcardsize)
			appropriate=false;
		else appropriate=true;
	}
	return appropriate;	
}
    /**
     * Adds up the sizes of the selected regular files only. Folders and unselected rows contribute
     * 0, and an empty list gives 0.
     */
    public long getSelectedFilesSize( List<SelectedItem> fileList) {
        long sum=0;
        for (SelectedItem item : fileList) {
            if (item.item instanceof AOSRegularFile && item.selected) { 
                sum += ((AOSRegularFile)(item.item)).getSize();
                Log.i(TAG, "size item = " + ((AOSRegularFile)(item.item)).getSize());
                Log.i(TAG, "size item sum = " + sum);
            } 
        }
        return sum;
    }
    
    /**
     * Strict comparison with free external storage, the same rule isAppropriateSize applies to a
     * single file. Pin uses it before pinning several files.
     */
    public boolean isMultiselectSizeAppropriate(long size) {
        Log.i(TAG, "full size item " + size);
		return size < FileUtilities.getAvailableDirSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

	/**
	 * Number of rows held, which is the basis for loadNextPage's first row and for listRefresh's
	 * reload count. fileList is final and set at construction, so the 0 branch is not reached.
	 */
	public long getRowsCount() {
		return fileList != null ? fileList.size() : 0;
	}

   
    
}
