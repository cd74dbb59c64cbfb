/*
 * Keeps an SQLite record of which files were uploaded to or downloaded from the server, pairing
 * each server path with a local path per user id. The nested helper creates the table on first use
 * and drops and recreates it on upgrade. Every query and insert calls open first, and every lookup
 * filters by _uid, so init or set_uid must run before them; a null _uid makes the replace call
 * throw. Inserts check both lookups first, so a server path or local path already recorded for the
 * uid is not added again.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

public class GalleryDBFeeder {

	private static final String DATABASE_NAME = "synced.db";
	private static final String TABLE_NAME = "gallery";
	private static final int DATABASE_VERSION = 4;
	
	public static final String TAG = "GalleryDBFeeder";
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String SERVER_PATH = "server_name";
	public static final String LOCAL_PATH = "local_path";
	public static final String ACTION = "action";
	public static final String ACTION_UPLOADED = "uploaded";
	public static final String ACTION_DOWNLOADED = "downloaded";

	/**
	 * The unique constraint covers the triple of uid, server path and local path, so two rows
	 * could share a server path if their local paths differ; the insert methods add their own
	 * stricter per-column check.
	 */
	private static final String DATABASE_CREATE =
			"create table " + TABLE_NAME + " (" + ID + " integer primary key autoincrement, "
					+ UID + " text not null, " + SERVER_PATH + " text not null, "
					+ LOCAL_PATH + " text not null, " + ACTION + " text not null, "
					+ "unique (" + UID + "," + SERVER_PATH + "," + LOCAL_PATH + "));";

	private final Context context;
	private SQLiteDatabase db;

	private final GalleryDatabaseHelper DBHelper;
	
	private String _uid = null;

	/**
	 * Internal class is intended to create and update database automatically.
	 */
	private static class GalleryDatabaseHelper extends SQLiteOpenHelper {
		public static final String TAG = "GalleryDatabaseHelper";
		
		GalleryDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all recorded rows instead of migrating them; the table is
			// recreated empty.
			Log.w(TAG, String.format("Upgrading database from version %s to %d, which will destroy all old data", oldVersion, newVersion));
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}


	public GalleryDBFeeder(Context ctx)
	{
		this.context = ctx;
		DBHelper = new GalleryDatabaseHelper(context);
	}

	public GalleryDBFeeder open() throws SQLException
	{
		
		// Opens only when there is no connection or it was closed, e.g. after close(), so the
		// repeated calls from each method reuse one handle; returns this so calls can be chained.
		if ( (db == null) || !db.isOpen()  ) 	db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Closes the helper's database; the next open() sees db as not open and gets a fresh
		// writable handle.
		DBHelper.close();
	}
	
	/*	
	 * return values:
	 * >0 OK
	 * -1 false
	 * -2 exists 
	 */
	public long insertUploaded(String serverPath, String localPath ){
		long newId;
		
		// Both columns are checked separately for this uid: if either the server path or the local
		// path is already recorded, nothing is written and -2 is returned.
		if ( (containsServerPath(serverPath) == null) && (containsLocalPath(localPath) == null)		)
		{
			this.open();
			ContentValues initialValues = new ContentValues();
			initialValues.put(UID, _uid);
			initialValues.put(SERVER_PATH, serverPath);
			initialValues.put(LOCAL_PATH, localPath);
			initialValues.put( ACTION, ACTION_UPLOADED );
			// Stays -1 if insert throws; SQLiteDatabase.insert itself also returns -1 on failure,
			// so -1 covers both cases.
			newId = -1;
			try {
				newId = db.insert(TABLE_NAME, null, initialValues);
			}catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "inserted " + initialValues.toString() );
			Log.i(TAG, "inserted " + newId + " id");
		}
		else {
			Log.w(TAG, "record exists");
			newId = -2;
		}
		return newId;
	}
	
	/*	
	 * return values:
	 * >0 OK
	 * -1 false
	 * -2 exists 
	 */
	public long insertDownloaded(String serverPath, String localPath ){
		long newId;
		
		if (	(containsServerPath(serverPath) == null) && (containsLocalPath(localPath) == null)	)
		{
			this.open();
			ContentValues initialValues = new ContentValues();
			initialValues.put(UID, _uid);
			initialValues.put(SERVER_PATH, serverPath);
			initialValues.put(LOCAL_PATH, localPath);
			initialValues.put( ACTION, ACTION_DOWNLOADED );
			newId = -1;
			try {
				newId = db.insert(TABLE_NAME, null, initialValues);
			}catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "inserted " + initialValues.toString());
			Log.i(TAG, "inserted " + newId + " id");
		}
		else {
			Log.w(TAG, "record exists");
			newId = -2;
		}
		return newId;
	}

	public String containsServerPath( String serverPath )
	{
		String result = null;
		
		Log.i(TAG, "containsServerPath " + _uid + " " + serverPath );
		
		this.open();
		// Single quotes are doubled, so a value with an apostrophe, e.g. it's.jpg, stays inside
		// the quoted literal.
		String query = String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME , UID, _uid.replace("'", "''"), SERVER_PATH, serverPath.replace("'", "''") );
		
		Cursor cursor = db.rawQuery(query, null);
		// Only the first matching row is read; the result stays null when no row matches for this
		// uid.
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex( LOCAL_PATH ) );
		}
		cursor.close();
		
		if (result!=null) Log.i(TAG, "localPath is " + result);
		else			Log.i(TAG, "not found");
		
		return result;
	}
	
	/**
	 * Same lookup as containsServerPath, but returns the recorded action (uploaded or downloaded)
	 * instead of the local path.
	 */
	public String getActionServerPath( String serverPath )
	{
		String result = null;
		
		Log.i(TAG, "containsServerPath " + _uid + " " + serverPath );
		
		this.open();
		String query = String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME , UID, _uid.replace("'", "''"), SERVER_PATH, serverPath.replace("'", "''") );
		
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex( ACTION ) );
		}
		cursor.close();
		
		if (result!=null) Log.i(TAG, "action is " + result);
		else			Log.i(TAG, "not found");
		
		return result;
	}
	
	public String containsLocalPath( String localPath )
	{
		String result=null;
		
		Log.i(TAG, "containsLocalPath " + _uid + " " + localPath);
		this.open();
		String query = String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME , UID, _uid.replace("'", "''"), LOCAL_PATH, localPath.replace("'", "''") );
		
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex( SERVER_PATH ) );
		}
		cursor.close();
		
		if (result!=null) Log.i(TAG, "serverPath is " + result);
		else			Log.i(TAG, "not found");
		
		return result;
	}
	
	/**
	 * Mirror of getActionServerPath, keyed on the local path column.
	 */
	public String getActionFromLocalPath( String localPath )
	{
		String result=null;
		
		Log.i(TAG, "containsLocalPath " + _uid + " " + localPath);
		this.open();
		String query = String.format("select * from %s where %s = '%s' and %s = '%s'", 
				TABLE_NAME , UID, _uid.replace("'", "''"), LOCAL_PATH, localPath.replace("'", "''") );
		
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex( ACTION ) );
		}
		cursor.close();
		
		if (result!=null) Log.i(TAG, "action is " + result);
		else			Log.i(TAG, "not found");
		
		return result;
	}
	
	public void delete( String serverPath, String localPath  ){
		this.open();
		Log.i(TAG, "delete " + _uid + " " + serverPath + " " + localPath);
		// Removes rows for the current uid where either the server path or the local path matches,
		// so one call can drop more than a single pair.
		int count = db.delete(TABLE_NAME, String.format("%s = '%s' and (%s = '%s' or %s = '%s')", UID,_uid.replace("'", "''"),SERVER_PATH,serverPath.replace("'", "''"),LOCAL_PATH,localPath.replace("'", "''")), null);
		Log.i(TAG, "delete " + count + " rows");
	}
	
	
	public void clear(){
		this.open();
		// A null where clause deletes every row for all uids, not just the current one.
		int count = db.delete(TABLE_NAME, null, null);
		Log.i(TAG, "cleared " + count + "rows");
	}
	
	
	public void set_uid( String uid ){
		_uid = uid;
	}
	
	public String get_uid(){
		return _uid;
	}
	
	public void init(){
		// Reads the Login preference as the uid, falling back to an empty string when it is unset.
		_uid = PreferenceManager.getDefaultSharedPreferences(context).getString("Login", "");
		Log.i(TAG, "init() uid = " + _uid);
	}

}
