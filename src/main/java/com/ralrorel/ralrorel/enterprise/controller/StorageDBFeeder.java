/*
 * Keeps an SQLite table of pinned items, one row per remote item (uid, sub-account, box, path) and
 * local location (local path, local name), and turns rows into AOSPinnedFile or AOSPinnedFolder
 * objects for listings. Every public method first calls open, so the writable database is obtained
 * lazily and is reopened after close. Writes go through insert, the setters and the delete
 * methods, and most of them end with refreshPinnedList, which reloads the in-memory pinnedList
 * cache for one uid and one local path. Lookups such as getLocalPath or getStatus search that
 * cache first while it is non-empty and query the table otherwise. The delete methods also remove
 * the matching files beneath pinnedFolder.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralrorel.ralrorel.enterprise.R;
import com.lanlenex.enterprise.AOSFilesystemObject;
import com.lanlenex.enterprise.AOSFolder;
import com.lanlenex.enterprise.AOSObject;
import com.lanlenex.enterprise.UpdatesItem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * All state lives in the database handle, the pinned root folder and the cache, so one instance
 * should be shared by the code that reads and writes the same table.
 */
public class StorageDBFeeder {	

	/**
	 * Values stored in the STATUS column; getFileFromCursor turns PRESENT into a finished download
	 * and ABSENT into one still to be downloaded.
	 */
	public static class PinnedStatus {
		public static final String PRESENT = "present";
		public static final String ABSENT = "absent";
		public static final String OUTDATED = "outdated";
	}
		
	public static final String TAG = "StorageDBFeeder";
	/**
	 * Column names of the items table, shared by the schema, the hand-built queries and the
	 * ContentValues that callers pass to insert.
	 */
	public static final String ID = "id";
	public static final String PARENT_ID = "parentid";
	public static final String UID = "uid";
	public static final String SUB_ACCOUNT = "subaccount";
	public static final String BOX = "box";
	public static final String BOX_DISPLAY_NAME = "box_display_name";
	public static final String PATH = "path";
	public static final String LOCAL_PATH = "localpath";
	public static final String LOCAL_NAME = "localname";
	public static final String IS_FOLDER = "isfolder";
	public static final String VERSION = "version";
	public static final String CREATED = "created";
	public static final String STATUS = "status";
	public static final String ENKKEY = "enkkey";
	public static final String CURRENT_VERSION = "curversion";
	public static final String SIZE = "size";
	public static final String LASTBACKUP_DATETIME = "lastbackup";
	public static final String MODIFIED_DATETIME = "modified";
	public static final String IS_SHARED = "is_shared";
	

	/**
	 * Changing DATABASE_VERSION makes onUpgrade drop and recreate the table on the next open, so
	 * every pinned row is lost.
	 */
	private static final String DATABASE_NAME = "pinned.db";
	private static final int DATABASE_VERSION = 23;
	private static final String TABLE_NAME = "items";
	/**
	 * Rows are unique per uid, sub-account, box, remote path and local path, so one remote item
	 * can be pinned at several local paths; a second insert with the same five values is rejected
	 * and insert then returns -1. IS_FOLDER and IS_SHARED hold 0 or 1, and the date columns hold
	 * text in the yyyy-MM-dd'T'HH:mm:ss pattern used by both the setters and the readers.
	 */
	private static final String DATABASE_CREATE = 
		      "create table " + TABLE_NAME 
    		 		+ " (" 
    	   		    	+ ID + " integer primary key autoincrement"
    		 			+ ", " + PARENT_ID + " integer"
    		 			+ ", " + UID + " text not null"
    		 			+ ", " + SUB_ACCOUNT + " text not null"
    		 			+ ", " + BOX + " text not null"
    		 			+ ", " + BOX_DISPLAY_NAME + " text not null"
    	   		    	+ ", " + PATH + " text not null"
    	   		    	+ ", " + LOCAL_PATH + " text not null"
    	   		    	+ ", " + LOCAL_NAME + " text not null"
    	   		    	+ ", " + IS_FOLDER + " integer" //bool
    	   		    	+ ", " + VERSION + " text"
    	   		    	+ ", " + STATUS + " text not null" //string
    	   		    	+ ", " + ENKKEY + " text"
    	   		    	+ ", " + CURRENT_VERSION + " text"
    	   		    	+ ", " + SIZE + " integer"
    	   		    	+ ", " + IS_SHARED + " integer" //bool
    	   		    	+ ", " + LASTBACKUP_DATETIME + " text"
    	   		    	+ ", " + MODIFIED_DATETIME + " text"
    	   		    	+ ", " + "unique (" + UID + "," + SUB_ACCOUNT + ", " + BOX + "," + PATH + "," + LOCAL_PATH + ")"
    	   			+ ");";


	/**
	 * Creates the table on first use and rebuilds it empty on any version upgrade; no rows are
	 * migrated.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public static final String TAG = "DatabaseHelper";
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
		
		@Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }      
		
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, String.format("Upgrading database from version %s to "
                    + "%d, which will destroy all old data", oldVersion, newVersion));
            // The drop must come before onCreate because DATABASE_CREATE has no if-not-exists
            // clause and would fail on an existing table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }    

	private final Context context; 
    
    private final DatabaseHelper DBHelper;
    /**
     * Null until the first open; after close it still points at the closed handle, which open
     * detects through isOpen.
     */
    private SQLiteDatabase db;
    /**
     * Root directory of the pinned files; a row's file sits at this absolute path followed by
     * LOCAL_PATH and LOCAL_NAME, so local paths are expected to start and end with a slash, e.g.
     * root /sdcard/pinned, local path /photos/ and name a.jpg give /sdcard/pinned/photos/a.jpg.
     */
    private File pinnedFolder = null;
    
    /**
     * Cache of the rows loaded by the last refreshPinnedList, all for one uid and one local path.
     * While it is non-empty, the lookup methods answer from it before querying the table.
     */
    private List<AOSFilesystemObject> pinnedList = new ArrayList<AOSFilesystemObject>();

    /**
     * Building the helper does not touch the database file; the table is created or upgraded on
     * the first open.
     */
    public StorageDBFeeder(Context _context, File _pinnedFolder) 
    {
    	this.context = _context;
        DBHelper = new DatabaseHelper(context);
        pinnedFolder = _pinnedFolder;
    }
        
    //---opens the database---
    public StorageDBFeeder open() throws SQLException 
    {
    	// Reuses an open handle, so calling open at the top of every method costs little; after
    	// close the next call fetches a fresh handle from the helper.
    	if (db == null || !db.isOpen())
    		db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        // Any later method call reopens the database through open, so close is not final.
        DBHelper.close();
    }
    
    //---insert a content---
    public long insert(ContentValues _values) 
    {
    	open();
    	// Any exception from the insert is printed and leaves i at -1, which is also what
    	// SQLiteDatabase.insert returns on a constraint failure such as a duplicate key, so
    	// callers see -1 for every failure.
    	long i = -1;
    	try{    		
    		i = db.insert(TABLE_NAME, null, _values);
    	} catch (Exception e) {
    		e.printStackTrace();
		}
		// the encryption key is kept out of the log
		ContentValues logValues = new ContentValues(_values);
		logValues.remove(ENKKEY);
		Log.i(TAG, logValues.toString());
		Log.i(TAG, "  file status (insert)" + _values.getAsString(STATUS) + " " + _values.getAsString(PATH));
		// Reloads the cache for the inserted row's uid and local path, so _values must carry both;
		// a null in either fails on the quote escaping inside refreshPinnedList.
		refreshPinnedList(_values.getAsString(UID), _values.getAsString(LOCAL_PATH));
		return i;
    }
    
    /**
     * While the cache is non-empty a copy of it is returned without looking at _uid or _path, so
     * the result is whatever uid and local path were refreshed last; only an empty cache leads to
     * a query for rows with the given local path and uid.
     */
    public AOSObject FolderList(String _uid, String _path) {
    	open();
    	Log.i(TAG, String.format("FolderList(uid = %s, path = %s)", _uid, _path));
    	synchronized (pinnedList) {
			if (pinnedList.size() > 0) {				
				AOSFolder folder = new AOSFolder();
				folder.setName(context.getString(R.string.pinned));				
				// Copying the list keeps the caller's folder unaffected when a later refresh
				// clears and refills the cache.
				folder.subitems = new ArrayList<AOSFilesystemObject>(pinnedList);
				return folder;
			}
		} 
    	
		Log.i(TAG, String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME, LOCAL_PATH, _path.replace("'","''"), UID, _uid.replace("'","''")));
    	// Single quotes in each value are doubled so the value stays inside its quoted SQL
    	// literal, e.g. it's becomes it''s; every query and where clause below builds its strings
    	// the same way.
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", 
    			TABLE_NAME, LOCAL_PATH, _path.replace("'","''"), UID, _uid.replace("'","''")), null);        	
    	AOSFolder folder = new AOSFolder();
		folder.setName(context.getString(R.string.pinned));
    	Log.i(TAG, "cursor.size =" + cursor.getCount());
    	int i = 0;
	    if (cursor.moveToFirst() == true) {
			Log.i(TAG, "moveToFirst == true");
	    	do { 
		    	AOSFilesystemObject object = getItemFromCursor(cursor);
				if(object != null) {
					boolean added = folder.subitems.add(object);
					Log.i(TAG, "item " + object.getName() + " added = "+ added);
				} else {
					Log.i(TAG, "item is null");
				}
				i++; 
	    	}while (cursor.moveToNext());
	    } else {
			Log.i(TAG, "moveToFirst == false");
	    }
    	cursor.close();
    	return folder;
    }
    
    /**
     * Collects the uid's rows that still need a download: those whose status is not PRESENT, and
     * PRESENT ones whose file no longer exists under pinnedFolder. Each is built with
     * getFileFromCursor, and the cache is not consulted.
     */
    public AOSObject PinnedList(String _uid) {
    	open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", 
				TABLE_NAME, UID, _uid.replace("'","''")), null);    
    	AOSFolder folder = new AOSFolder();
		folder.setName(context.getString(R.string.pinned));
	    if (cursor.moveToFirst() == true) {
	    	do { 
	            if (!cursor.getString(cursor.getColumnIndex(STATUS)).equals(PinnedStatus.PRESENT)){ 
	            	AOSFilesystemObject object = getFileFromCursor(cursor);
					folder.subitems.add(object);
	            } else {
	            	String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
	            	String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
	            	// Same location rule as the pinnedFolder field: root path, then LOCAL_PATH,
	            	// then LOCAL_NAME, joined without added separators.
	            	File f = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
	            	if(!f.exists()){
	            		AOSFilesystemObject object = getFileFromCursor(cursor);
						folder.subitems.add(object);
	            	}
	            }
	    	}while (cursor.moveToNext());
	    }
    	cursor.close();
    	return folder;
    }
    
    /**
     * Returns every row of the uid as a file or folder object, regardless of status or of what is
     * on disk, and always reads the table rather than the cache.
     */
    public AOSObject AllPinnedList(String _uid) {
    	open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s'", 
				TABLE_NAME, UID, _uid.replace("'","''")), null);    
    	AOSFolder folder = new AOSFolder();
		folder.setName(context.getString(R.string.pinned));
	    if (cursor.moveToFirst() == true) {
	    	do { 
	    		AOSFilesystemObject object = getItemFromCursor(cursor);
				folder.subitems.add(object);
	    	}while (cursor.moveToNext());
	    }
    	cursor.close();
    	return folder;    	
    }
    
    /**
     * Replaces the cache with all rows matching the uid and local path. Clearing and refilling
     * happen in two separate locked blocks, so a reader in between sees an empty cache and falls
     * back to the table; when nothing matches the cache stays empty and every lookup goes to the
     * table.
     */
    private void refreshPinnedList(String _uid, String _path) {
    	open();
    	Log.i(TAG, String.format("refreshPinedList(uid = %s, path = %s)", _uid, _path));
		Log.i(TAG, String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME, LOCAL_PATH, _path.replace("'","''"), UID, _uid.replace("'","''")));
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s'", 
    			TABLE_NAME, LOCAL_PATH, _path.replace("'","''"), UID, _uid.replace("'","''")), null);
		synchronized (pinnedList) {
			pinnedList.clear();
		}
    	Log.i(TAG, "cursor.size =" + cursor.getCount());
    	int i = 0;
	    if (cursor.moveToFirst() == true) {
			Log.i(TAG, "moveToFirst == true");
			synchronized (pinnedList) {				
		    	do { 
			    	AOSFilesystemObject object = getItemFromCursor(cursor);
					if(object != null) {
						boolean added = pinnedList.add(object);
						Log.i(TAG, "item " + object.getName() + " added = "+ added);
						Log.i(TAG, "    file status " + ((AOSPinnedFile)object).getStatus() + " " +  object.getName());
					} else {
						Log.i(TAG, "item is null");
					}
					
					i++; 
		    	} while (cursor.moveToNext());
			}
	    } else {
			Log.i(TAG, "moveToFirst == false");
	    }
    	cursor.close();
    }
    

	/**
	 * A row with IS_FOLDER equal to 1 becomes a folder object and any other value a file object,
	 * so each row yields exactly one of the two and the result is never null.
	 */
	private AOSFilesystemObject getItemFromCursor(Cursor cursor) {
		AOSFilesystemObject object = getFileFromCursor(cursor);
		if (object == null) {
			object = getFolderFromCursor(cursor);
		}
		return object;
	}

	/**
	 * Maps one row to an AOSPinnedFile, or returns null for a folder row so getItemFromCursor can
	 * try the folder mapping instead.
	 */
	@SuppressLint("SimpleDateFormat") 
	private AOSPinnedFile getFileFromCursor(Cursor cursor) {
		if (cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 1) {
			return null;
		}
		AOSPinnedFile pinnedFile = new AOSPinnedFile();
		pinnedFile.setSubAccount(cursor.getString(cursor.getColumnIndex(SUB_ACCOUNT)));
		pinnedFile.setBox(cursor.getString(cursor.getColumnIndex(BOX)));
		pinnedFile.setBoxDisplayName(cursor.getString(cursor.getColumnIndex(BOX_DISPLAY_NAME)));
		// PATH is split into a parent with a trailing slash and a name, e.g. /docs/report.pdf
		// gives path /docs/ and name report.pdf; stored paths need a parent, since a bare name has
		// none and getParent then returns null.
		File path = new File(cursor.getString(cursor.getColumnIndex(PATH)));
		String parentPath = path.getParent();
		// A top-level item such as /a.txt has parent /, which is blanked so the stored path
		// becomes / instead of //.
		if (parentPath.equals("/")) {
			parentPath = "";
		}
		pinnedFile.setPath(parentPath + "/");			
		pinnedFile.setLocalPath(cursor.getString(cursor.getColumnIndex(LOCAL_PATH)));
		pinnedFile.setLocalName(cursor.getString(cursor.getColumnIndex(LOCAL_NAME)));
		pinnedFile.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
		pinnedFile.setCurver(cursor.getString(cursor.getColumnIndex(CURRENT_VERSION)));
		pinnedFile.setEncryptionKey(cursor.getString(cursor.getColumnIndex(ENKKEY)));
		pinnedFile.setName(path.getName());
		pinnedFile.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
		// Any other status leaves the download status at the object's default.
		if(PinnedStatus.PRESENT.equals(pinnedFile.getStatus())){
			pinnedFile.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_FINISHED);
		} else if (PinnedStatus.ABSENT.equals(pinnedFile.getStatus())){
			pinnedFile.setDownloadStatus(AOSPinnedFile.DOWNLOAD_STATUS_TO_BE_DOWNLOADED);
		}
		
		// A new formatter per row, because SimpleDateFormat keeps mutable state; the pattern has
		// no time zone, so text is read in the device's default zone, the same zone the setters
		// write in.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// A stored text that does not match the pattern is printed and leaves that date unset
		// while the rest of the row is still returned.
		try {
			pinnedFile.setLastBackupDateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(LASTBACKUP_DATETIME))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			pinnedFile.setModifiedDateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(MODIFIED_DATETIME))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		pinnedFile.setSize(cursor.getLong(cursor.getColumnIndex(SIZE)));
		pinnedFile.setShared(cursor.getInt(cursor.getColumnIndex(IS_SHARED)) != 0);
		return pinnedFile;
	}

	/**
	 * Same mapping as getFileFromCursor, applied to folder rows only; current version, download
	 * status, size and shared flag are not read for folders.
	 */
	@SuppressLint("SimpleDateFormat") 
	private AOSPinnedFolder getFolderFromCursor(Cursor cursor) {
		if (cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 0) {
			return null;
		}
		AOSPinnedFolder pinnedFolder = new AOSPinnedFolder();
		pinnedFolder.setSubAccount(cursor.getString(cursor.getColumnIndex(SUB_ACCOUNT)));
		pinnedFolder.setBox(cursor.getString(cursor.getColumnIndex(BOX)));
		pinnedFolder.setBoxDisplayName(cursor.getString(cursor.getColumnIndex(BOX_DISPLAY_NAME)));
		File path = new File(cursor.getString(cursor.getColumnIndex(PATH)));
		String parentPath = path.getParent();
		if (parentPath.equals("/")) {
			parentPath = "";
		}
		pinnedFolder.setPath(parentPath + "/");			
		pinnedFolder.setLocalPath(cursor.getString(cursor.getColumnIndex(LOCAL_PATH)));
		pinnedFolder.setLocalName(cursor.getString(cursor.getColumnIndex(LOCAL_NAME)));
		pinnedFolder.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
		pinnedFolder.setEncryptionKey(cursor.getString(cursor.getColumnIndex(ENKKEY)));
		pinnedFolder.setName(path.getName());
		pinnedFolder.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			pinnedFolder.setLastBackupDateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(LASTBACKUP_DATETIME))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			pinnedFolder.setModifiedDateTime(dateFormat.parse(cursor.getString(cursor.getColumnIndex(MODIFIED_DATETIME))));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return pinnedFolder;
	}

    //---checks for a content with a certain path---
	public boolean contains(String _uid, String _subAccount, String _box, String _path)
	{
		// open runs before the cache check so the table is ready if the lookup falls through to
		// it.
		open();		
		// While the cache is non-empty its answer is final: a miss returns false without querying
		// the table, and the cache match ignores _uid.
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			return findItemInPinnedList(_subAccount, _box, _path) != null;
		}}

    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' ", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), BOX, _box.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''")), null);
    	// True when at least one row matches the four remote keys, whatever its local path.
    	boolean res = cursor.moveToFirst();
    	cursor.close();
        return res;
	}
    
    //---get local path of a content---
	public String getLocalPath(String _uid, String _subAccount, String _box, String _path){
		open();		
		// Unlike contains, a cache miss here falls through to the table query below.
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_subAccount, _box, _path);
			if (localItem != null) {
				return localItem.getLocalPath();
			}
		}}

		String localpath = null;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	// When the item is pinned at several local paths, the first row the query returns decides
    	// the result; no row gives null.
    	if (cursor.moveToFirst() == true) {
    		localpath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
    	}
    	cursor.close();
        return localpath;
	}

	/**
	 * Matches on box, sub-account and the item's path plus name, which recomposes the stored PATH,
	 * e.g. /docs/ plus report.pdf gives /docs/report.pdf; a null box or sub-account never matches.
	 * The method locks this object while its callers already hold the pinnedList lock, and the
	 * match is cast to AOSPinnedFile.
	 */
	private synchronized AOSPinnedFile findItemInPinnedList(String _subAccount, String _box, String _path) {
		if (pinnedList.size() > 0) {
			for (AOSFilesystemObject item : pinnedList) {
				if ((_box != null) && (_subAccount != null) && _box.equals(item.getBox()) && _subAccount.equals(item.getSubAccount()) && _path.equals(item.getPath()+item.getName())) {
					return (AOSPinnedFile)item;
				}
			}
		}
		return null;
	}
	
    //---get local name of a content---
	public String getLocalName(String _uid, String _subAccount, String _box, String _path){
		// Same cache-then-table lookup as getLocalPath, returning LOCAL_NAME, or null when no row
		// matches.
		open();		
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_subAccount, _box, _path);
			if (localItem != null) {
				return localItem.getLocalName();
			}
		}}

    	String localName = null;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	if (cursor.moveToFirst() == true) {
    		localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
    	}
    	cursor.close();
        return localName;
	}

    //---get version of a content---
	public String getVersion(String _uid, String _subAccount, String _box, String _path){
		// Same cache-then-table lookup, returning VERSION, or null when no row matches.
		open();		
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_subAccount, _box, _path);
			if (localItem != null) {
				return localItem.getVersion();
			}
		}}

    	String version = null;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	if (cursor.moveToFirst() == true) {
    		version = cursor.getString(cursor.getColumnIndex(VERSION));
    	}
    	cursor.close();
        return version;
	}

    //---get current version of a content---
	public String getCurrentVersion(String _uid, String _subAccount, String _box, String _path){
		// Returns CURRENT_VERSION from the cache or the first matching row, or null when neither
		// has the item.
		open();		
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_box, _subAccount, _path);
			if (localItem != null) {
				return localItem.getCurver();
			}
		}}

    	String currentVersion = null;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	if (cursor.moveToFirst() == true) {
    		currentVersion = cursor.getString(cursor.getColumnIndex(CURRENT_VERSION));
    	}
    	cursor.close();
        return currentVersion;
	}
	
    //---get encryption key of a content---
	public String getEncryptionKey(String _uid, String _subAccount, String _box, String _path){
		// Same cache-then-table lookup, returning ENKKEY, the column that insert keeps out of its
		// log.
		open();		
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_subAccount, _box, _path);
			if (localItem != null) {
				return localItem.getEncryptionKey();
			}
		}}

    	String encryptionKey = null;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	if (cursor.moveToFirst() == true) {
    		encryptionKey = cursor.getString(cursor.getColumnIndex(ENKKEY));
    	}
    	cursor.close();
        return encryptionKey;
	}

    //---checks for a local file with a certain path---
	public boolean containsFile(String _localPath, String _localName)
	{
		// Matches on local location only, across every uid, account and box, and only rows with
		// IS_FOLDER 0.
		open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, LOCAL_PATH, _localPath.replace("'","''"), LOCAL_NAME, _localName.replace("'","''"), IS_FOLDER, 0), null);
    	boolean res = cursor.moveToFirst();
    	cursor.close();
    	return res;
	}
    
    //---checks for a local folder with a certain path---    
	public boolean containsFolder(String _localPath, String _localName)
	{
		// Counterpart of containsFile that only matches rows with IS_FOLDER 1.
		open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, LOCAL_PATH, _localPath.replace("'","''"), LOCAL_NAME, _localName.replace("'","''"), IS_FOLDER, 1), null);
    	boolean res = cursor.moveToFirst();
    	cursor.close();
    	return res;
	}
	
    //---checks if a local object is a folder---
	public boolean isFolder(String _uid, String _subAccount, String _box, String _path){
		// False when no row matches; otherwise the first matching row's IS_FOLDER decides, and the
		// cache is not used.
		open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	boolean res = cursor.moveToFirst();
    	if (res == true) {
    		res = cursor.getInt(cursor.getColumnIndex(IS_FOLDER)) == 1;
    	}
    	cursor.close();
        return res;
	}
    
    //---delete a particular content---
	public void delete(String _uid, String _subAccount, String _box, String _path)
	{
		// For a folder, rows and files whose local path equals the folder's name wrapped in
		// slashes are removed first, e.g. path /docs/photos gives /photos/; deleteSubItems matches
		// that local path exactly.
		if(isFolder(_uid, _subAccount, _box, _path)){
	    	getLocalPath(_uid, _subAccount, _box, _path);
	    	String subItemsLocalPath = "/" + new File(_path).getName() + "/";
	    	deleteSubItems(_uid, _subAccount, _box, subItemsLocalPath);
		}
		
    	open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);
	    if (cursor.moveToFirst() == true) {
	    	do { 
            	String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
            	String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
            	// One file per matching row is deleted from disk, so every local copy of the item
            	// goes before its rows are removed.
            	File f = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
            	
        		if(f.exists() && f.delete()) {
        			Log.i(TAG, "DELETED");
        		}
        		Log.i(TAG, "exist is "+f.exists()+ " "+f.getAbsolutePath());
            }while (cursor.moveToNext());
	    }
	    cursor.close();
	    
    	// Removes every row of the item regardless of local path, then reloads the cache for local
    	// path / only.
    	db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' ", PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
    }

    //---delete a particular content---
	public void delete(String _uid, String _subAccount, String _box, String _path, String _localPath, String _localName)
	{
		// Same folder handling as the four-argument delete, before this item's own row is handled.
		if(isFolder(_uid, _subAccount, _box, _path)){
	    	getLocalPath(_uid, _subAccount, _box, _path);
	    	String subItemsLocalPath = "/" + new File(_path).getName() + "/";
	    	deleteSubItems(_uid, _subAccount, _box, subItemsLocalPath);
		}
		
    	open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);
	    if (cursor.moveToFirst() == true) {
        	// The file at the given local location is removed from disk only when exactly one row
        	// matches the four remote keys, so it is kept while the item is also pinned at another
        	// local path.
        	if(cursor.getCount() == 1){
	        	File f = new File(pinnedFolder.getAbsolutePath() + _localPath + _localName);
	    		if(f.exists() && f.delete()) {
	    			Log.i(TAG, "DELETED");
	    		}
	    		Log.i(TAG, "exist is "+f.exists()+ " "+f.getAbsolutePath());
        	}
	    }
	    cursor.close();
	    
    	// Unlike the four-argument delete, only the row at this local path and name is removed,
    	// and the cache is reloaded for that local path.
    	db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
    			PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, 
    			_box.replace("'","''"), LOCAL_PATH, _localPath.replace("'","''"), LOCAL_NAME, _localName.replace("'","''")), null);
    	refreshPinnedList(_uid, _localPath);
    }

    //---delete all content---
	public void clear()
	{		
    	// Empties the cache and every row for all uids; files under pinnedFolder stay on disk.
    	open();
		synchronized (pinnedList) {
			pinnedList.clear();
		}
    	db.delete(TABLE_NAME, null, null);		
	}

    //---delete the sub items of a folder---
	private void deleteSubItems(String _uid, String _subAccount, String _box, String _localPath)
	{
    	// Deletes from disk the file of each row whose local path equals _localPath for the uid,
    	// sub-account and box, then those rows. It does not refresh the cache; the calling delete
    	// does that afterwards.
    	open();
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, LOCAL_PATH, _localPath.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);
	    if (cursor.moveToFirst() == true) {
	    	do { 
            	String localPath = cursor.getString(cursor.getColumnIndex(LOCAL_PATH));
            	String localName = cursor.getString(cursor.getColumnIndex(LOCAL_NAME));
            	File f = new File(pinnedFolder.getAbsolutePath() + localPath + localName);
            	
        		if(f.exists() && f.delete()) {
        			Log.i(TAG, "DELETED");
        		}
        		Log.i(TAG, "exist is "+f.exists()+ " "+f.getAbsolutePath());
            }while (cursor.moveToNext());
	    }
	    cursor.close();
	    
    	db.delete(TABLE_NAME, String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'"
    			, LOCAL_PATH, _localPath.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);
	}
	
    //---change status of a particular content---
	public void setStatus(String _uid, String _localPath, String _localName, String _status){
    	// Rows are selected by uid and local location rather than remote path, so every account
    	// and box row at that local path and name gets the status; the cache is then reloaded for
    	// that local path.
    	open();
    	ContentValues values = new ContentValues();
    	values.put(STATUS, _status);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s'", LOCAL_PATH, _localPath.replace("'","''"), UID, _uid.replace("'","''"), LOCAL_NAME, _localName.replace("'","''")), null);
		Log.i(TAG, "  file status (setStatus)" + values.getAsString(STATUS) + " " +_localName);
    	refreshPinnedList(_uid, _localPath);
	}
	
    //---change version of a particular content---
	public void setVersion(String _uid, String _subAccount, String _box, String _path, String _version){
    	open();
    	ContentValues values = new ContentValues();
    	// A new version also resets STATUS to ABSENT, so the item reads as still to be downloaded
    	// and PinnedList lists it again.
    	values.put(VERSION, _version);
    	values.put(STATUS, PinnedStatus.ABSENT);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
		Log.i(TAG, "  file status (setVersion - abs)" + values.getAsString(STATUS) + " "  + _path);
    	// This and the setters below reload the cache for local path / whatever the changed row's
    	// local path, so afterwards the cache holds only rows stored at /.
    	refreshPinnedList(_uid, "/");
	}
	
    //---change current version of a particular content---
	public void setCurrentVersion(String _uid, String _subAccount, String _box, String _path, String _curr_version){
    	open();
    	ContentValues values = new ContentValues();
    	// Only CURRENT_VERSION changes; STATUS and VERSION keep their values.
    	values.put(CURRENT_VERSION, _curr_version);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
	}
	
    //---change last backup of a particular content---
	@SuppressLint("SimpleDateFormat")
	public void setLastBackup(String _uid, String _subAccount, String _box, String _path, Date _lastBackupDateTime){
    	open();
    	ContentValues values = new ContentValues();
		// Written with the same pattern that getFileFromCursor parses, so the value reads back as
		// the same second in the device's default zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	values.put(LASTBACKUP_DATETIME, dateFormat.format(_lastBackupDateTime));
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
	}

    //---change modified of a particular content---
	@SuppressLint("SimpleDateFormat")
	public void setModified(String _uid, String _subAccount, String _box, String _path, Date _modifiedDateTime){
    	open();
    	ContentValues values = new ContentValues();
		// Same pattern and zone as setLastBackup, applied to the modified column.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	values.put(MODIFIED_DATETIME, dateFormat.format(_modifiedDateTime));
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
	}

    //---change size of a particular content---
	@SuppressLint("SimpleDateFormat")
	public void setSize(String _uid, String _subAccount, String _box, String _path, long size){
    	open();
    	ContentValues values = new ContentValues();
    	// Stores the size as an integer column; the matching and cache reload follow the other
    	// setters.
    	values.put(SIZE, size);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
	}
	
    //---change file version of a particular content---
	public void setFileVersion(String _uid, String _subAccount, String _box, String _path, String _version){
    	open();
    	ContentValues values = new ContentValues();
    	// Unlike setVersion, STATUS is left unchanged, so a PRESENT file stays PRESENT after its
    	// version changes.
    	values.put(VERSION, _version);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
    	refreshPinnedList(_uid, "/");
	}

    //---change file properties of a particular content---
	@SuppressLint("SimpleDateFormat") 
	public void setFileProperties(String _uid, String _subAccount, String _box, String _path, UpdatesItem _item){
    	// Copies version, size and both dates from the update item in a single update and marks
    	// the row ABSENT, so the file is downloaded again.
    	open();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");    	
    	ContentValues values = new ContentValues();
    	values.put(VERSION, _item.getVersion());
    	values.put(SIZE, _item.getSize());
    	values.put(LASTBACKUP_DATETIME, dateFormat.format(_item.getLastBackedup()));
    	values.put(MODIFIED_DATETIME, dateFormat.format(_item.getLastModified()));
    	values.put(STATUS, PinnedStatus.ABSENT);
    	db.update(TABLE_NAME, values,
                String.format("%s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''"), UID, _uid.replace("'","''"), PATH, _path.replace("'","''")), null);
		Log.i(TAG, "  file status (setFileProperties - abs)" + values.getAsString(STATUS) + " "  + _path);
    	refreshPinnedList(_uid, "/");
	}
	
	//---get file status of a particular content---
	public String getStatus(String _uid, String _subAccount, String _box, String _path){
		// A cache hit returns the cached status and skips the table entirely.
		open();
		synchronized (pinnedList) { if (pinnedList.size() > 0) {				
			AOSPinnedFile localItem = findItemInPinnedList(_box, _subAccount, _path);
			if (localItem != null) {
				Log.i(TAG, "    file status (getStatus - cache) " + localItem.getStatus() + " "  + _subAccount+_box+_path);
				return localItem.getStatus();
			}
		}}

    	// A missing row reads as ABSENT rather than null, so callers always get one of the stored
    	// status strings.
    	String status = PinnedStatus.ABSENT;
    	Cursor cursor = db.rawQuery(String.format("select * from %s where %s = '%s' and %s = '%s' and %s = '%s' and %s = '%s'", 
				TABLE_NAME, PATH, _path.replace("'","''"), UID, _uid.replace("'","''"), SUB_ACCOUNT, _subAccount.replace("'","''"), BOX, _box.replace("'","''")), null);	
    	if (cursor.moveToFirst() == true) {
    		status = cursor.getString(cursor.getColumnIndex(STATUS));
    		Log.i(TAG, "    file status (getStatus - cursor) " + status + " "  + _box+_path);
    	} else {
    		Log.i(TAG, "    file status (getStatus - default) " + status + " "  + _box+_path);
    	}
    	cursor.close();
        return status;
	}
	
}
