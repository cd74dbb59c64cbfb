/*
 * Parses the reply to a share operation: the box, the path and the shared flag. On failure it
 * returns the caught JSONException and sets a message for display; otherwise it returns null.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSShareResult extends AOSObject {
	
	private String box = null;
	private String path = null;
	private boolean shared = false;
	
	@Override
	public Exception parse(String data) {
		Exception exception = null;
		Log.i("AOSObject parse", data);
		try {
			JSONObject json = new JSONObject(data);
			setBox(json.getString("box"));
			setPath(json.getString("path"));
			// shared stays at its previous value, false by default, when an earlier key is
			// missing.
			setShared(json.getBoolean("shared"));			
		} catch (JSONException e) {
			exception = e;
			e.printStackTrace();
			setMessage("Unknown data from server");
		}
		return exception;		
	}
	public void setBox(String box) {
		this.box = box;
	}
	public String getBox() {
		return box;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	public boolean isShared() {
		return shared;
	}

	
}
