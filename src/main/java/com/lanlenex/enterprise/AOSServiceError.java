/*
 * Holds an error reported by the storage server: a numeric code, a description and an interactive
 * flag, all read from the "error" object of a JSON reply. parse returns the caught JSONException
 * or null.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * AOSServiceError - represents an error message came from Ralrorel storage server. 
 *
 */
public class AOSServiceError extends AOSObject  {
	
	/**
	 * Known codes to compare with getCode. These are public static fields and not final, so other
	 * code can reassign them.
	 */
	public static int SERVICE_ERROR_LOGIN_ERROR = 1;
	public static int SERVICE_ERROR_ACCOUNT_IS_READONLY = 22;
	public static int SERVICE_ERROR_SUBSCRIPTION_HAS_EXPIRED = 23;
	
	
	private int code = 0;
	private String description = null;
	/**
	 * true until a reply sets it otherwise.
	 */
	private boolean interactive = true;
	
	public void setCode(int code) {
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}
	public boolean isInteractive() {
		return interactive;
	}
	
	@Override
	public Exception parse(String data) {
		Exception exception = null;
		Log.i("AOSError parse", data);
		try {
			JSONObject json = new JSONObject(data);
			// Fields are assigned in order, so a missing key leaves the later fields at their
			// previous values while the earlier ones are already updated.
			JSONObject error = json.getJSONObject("error");
			code = error.getInt("code");
			description = error.getString("description");
			interactive = error.getBoolean("interactive");		
		} catch (JSONException e) {
			exception = e;
			e.printStackTrace();
		}
		
		return exception;
	}	
}
