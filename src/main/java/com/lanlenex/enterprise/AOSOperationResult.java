/*
 * Parses a server operation result from JSON into a title, a text and, when a "properties" object
 * is present, an AOSRegularFile built from that object's optional "file" member. parse does not
 * throw: it returns the JSONException it caught, or null on success. Callers read the results
 * through the getters afterward.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSOperationResult extends AOSObject {
	
	private String title = null;
	private String text = null;
	private AOSRegularFile file = null;
	
	@Override
	public Exception parse(String data) {
		Exception exception = null;
		Log.i("AOSObject parse", data);
		try {
			JSONObject json = new JSONObject(data);
			setTitle(json.getString("title"));
			setText(json.getString("text"));
			// A file object is created whenever "properties" exists, even without a "file" member,
			// so getFile then returns an object with no fields filled.
			if(json.has("properties")) {
			  this.file = new AOSRegularFile();
			  JSONObject fileObject = json.getJSONObject("properties").optJSONObject("file");
			  if(fileObject != null) {
			  
			    SimpleDateFormat df = ApiHelper.getDateFormater();
			    
	        // Each field is copied only if its key is present, so missing keys leave the
	        // AOSRegularFile defaults in place.
	        if(fileObject.has("box")) 
	          this.file.setBox(fileObject.getString("box"));
	        if(fileObject.has("path")) 
	          this.file.setPath(fileObject.getString("path"));
	        if(fileObject.has("name")) 
	          this.file.setName(fileObject.getString("name"));
	        if(fileObject.has("shared")) 
	          this.file.setShared(fileObject.getBoolean("shared"));
	        if(fileObject.has("version")) 
	          this.file.setVersion(fileObject.getString("version"));
	     	
	        // A date that fails to parse is printed and skipped, and the remaining fields are
	        // still read.
	        if(fileObject.has("created")) {
	          try {
	            this.file.setCreated(df.parse(fileObject.getString("created")));
	          } catch (ParseException e) {
	            e.printStackTrace();
	          }
	        }
	        if(fileObject.has("lastbackup")) {
	          try {
	            this.file.setLastBackupDateTime(df.parse(fileObject.getString("lastbackup")));
	          } catch (ParseException e) {
	            e.printStackTrace();
	          }
	        }
	        if(fileObject.has("modified")) {
	          try {
	            this.file.setModifiedDateTime(df.parse(fileObject.getString("modified")));
	          } catch (ParseException e) {
	            e.printStackTrace();
	          }
	        }
	        
			  }
			}
		
		} catch (JSONException e) {
			exception = e;
			e.printStackTrace();
			// title may already be set when this runs, because a missing "text" fails only after
			// setTitle.
			setMessage("Unknown data from server");
		}
		return exception;

	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

  public void setFile(AOSRegularFile file) {
    this.file = file;
  }

  public AOSRegularFile getFile() {
    return file;
  }


}
