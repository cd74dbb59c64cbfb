/*
 * Throttles repeated button presses by comparing the current time with the time of the previous
 * check. Each check after the first records the current time even when it refuses, so presses
 * every 400 ms against the 500 ms limit are all refused until a pause longer than 500 ms.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.util.Log;

public class TimeController {
	
	public static final int timeDelay = 500;
	private static final String TAG = "TimeController";
	public long lastUpdatedTime;
	
	public boolean isButtonAvailable(){
		boolean result = true;
		// The first check only records the time and allows the press.
		if (lastUpdatedTime == 0){
			setLastUpdatedTime();
			Log.w(TAG, "lastUpdatedTime=0, new lastUpdatedTime=" + lastUpdatedTime);
			
		}
		else{
			long currentTime = System.currentTimeMillis();
			long currentDelta = currentTime - lastUpdatedTime;
			// Strictly greater, so a press exactly 500 ms after the last check is refused.
			result = currentDelta > timeDelay;
			Log.w(TAG, "Getting time " + String.valueOf(System.currentTimeMillis()) + " " + String.valueOf(lastUpdatedTime) + " " + String.valueOf(currentDelta) + " " + Boolean.toString(result));
			lastUpdatedTime = currentTime;
		}
		return result;
	}
	
	/**
	 * Unlike the no-argument form, a zero lastUpdatedTime allows the press without recording
	 * anything, so presses keep passing until the time is set elsewhere. With the last check at
	 * 1000 and now 1250, delta 300 gives false and delta 200 gives true.
	 */
	public boolean isButtonAvailable(int delta){
		boolean result = true;
		if (lastUpdatedTime != 0){
			long currentTime = System.currentTimeMillis();
			long currentDelta = currentTime - lastUpdatedTime;
			result = currentDelta > delta;
			lastUpdatedTime = currentTime;
			Log.w(TAG, "Getting time " + String.valueOf(System.currentTimeMillis()) + " " + String.valueOf(lastUpdatedTime) + " " + String.valueOf(currentDelta) + " " + Boolean.toString(result));
		}
		return result;
	}
	
	
	public void setLastUpdatedTime(){
		lastUpdatedTime = System.currentTimeMillis();
	}

}
