/*
 * Handles storage broadcasts: it logs the action, any read-only extra and the current external
 * storage state, and on ACTION_MEDIA_UNMOUNTED shows the dialog returned by the shared model.
 * Exceptions are caught and printed rather than thrown out of onReceive.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

public class SDCardChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG ="SDCardChangeReceiver";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {			
			
			AOSModel model = AOSModel.getInstance();
			
			Log.w(TAG, intent.getAction());
			boolean readonly = false;
			if (intent.hasExtra("read-only")) {
				readonly = intent.getExtras().getBoolean("read-only");
				Log.w(TAG, "read-only = " + readonly);
			}
			Log.w(TAG, "SDCard changed");

			String storageState = Environment.getExternalStorageState();
			Log.i(TAG, "ExternalStorageState = " + storageState);
			
			
			// Any other action only produces the log lines above.
			if( intent.getAction().equals( Intent.ACTION_MEDIA_UNMOUNTED ) && model != null)
			{
				Log.i( TAG, "sdcard (SDCardChangeReceiver) UNMOUNTED" );
				model.onSDCardUnmounted().show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
