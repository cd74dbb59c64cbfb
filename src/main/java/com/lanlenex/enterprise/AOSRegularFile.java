/*
 * Models a regular file in the archive and fills itself from JSON in one of two layouts. The first
 * is a wrapper holding a "file" object plus a top-level "versions" array of dates. The second is a
 * flat object with version, name, lastModified, lastBackup and size. parse returns the caught
 * JSONException, or null on success, instead of throwing.
 */
package com.lanlenex.enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * AOSRegularFile is class, that represent a regular file in 
 * Ralrorel archive structure 
 */
public class AOSRegularFile extends AOSFilesystemObject {
	
	private long size = 0;
	private boolean shared = false;
	private Date created = null;
	private String path = null;
	private String curver = null;
	private String box = null;
	private String subAccount = null;
	private String boxDisplayName = null;
	
	
	/**
	 * Dates of past versions. parse appends to this list without clearing it, so parsing twice
	 * into one instance keeps the earlier entries.
	 */
	private ArrayList<Date> versions = new ArrayList<Date>();
	
	public AOSRegularFile() {
		// Subclass constructors run after this one and overwrite type, as AOSSearchFile does.
		type = FILE;
	}
	
	@Override
	public Exception parse(String data) {
		JSONException exception = null;
			  
		  SimpleDateFormat df = ApiHelper.getDateFormater();

		
		try {
			JSONObject json = new JSONObject(data);
					
			if (json.has("file")) {
				  JSONObject file = json.getJSONObject("file");
				  setPath(file.getString("path"));
				  setBox(file.getString("box"));
				  setVersion(file.getString("version"));
				  setName(file.getString("name"));
				  
				  // The three dates and the versions array share one try, so one bad date stops
				  // the rest. For example, a bad "lastbackup" leaves modified unset and adds no
				  // versions. A missing "versions" key is a JSONException, so it escapes this
				  // inner catch and is returned as the error.
				  try {
            setCreated(df.parse(file.getString("created")));
            setLastBackupDateTime(df.parse(file.getString("lastbackup")));
            setModifiedDateTime(df.parse(file.getString("modified")));
            
            JSONArray versionsArray = json.getJSONArray("versions");
            
            for(int i=0; i<versionsArray.length(); ++i) {
              versions.add(df.parse(versionsArray.getString(i)) );
            }
            
          } catch (ParseException e) {
            e.printStackTrace();
          }
				  
			}
			else {			
				setVersion(json.getString("version"));
				setName(json.getString("name"));							 
				
				try {					
					setModifiedDateTime(df.parse(json.getString("lastModified")));					
					setLastBackupDateTime(df.parse(json.getString("lastBackup")));
					// size is set only after both dates parse. A ParseException leaves it at 0,
					// and a missing "size" goes to the outer catch.
					setSize(json.getLong("size")); 

				} catch (ParseException e) {
					e.printStackTrace();
				}
								
			}
											
		} catch (JSONException e) {
			exception = e;
			e.printStackTrace();
		}
		return exception;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isShared() {
		return shared;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getCreated() {
		return created;
	}

	@Override
	public void setPath(String path) {	
	  this.path = path;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setCurver(String curver) {
		this.curver = curver;
	}

	public String getCurver() {
		return curver;
	}

	@Override
	public void setBox(String box) {
		this.box = box;
	}

	@Override
	public String getBox() {
		return box;
	}
	
	public void setBoxDisplayName(String boxDisplayName) {
	  this.boxDisplayName = boxDisplayName;
	}
	
	public String getBoxDisplayName() {
	  return this.boxDisplayName;
	}

	/**
	 * Keep this ArrayList of versions in GMT/Greenwich timezone
	 * @param _versions
	 */
	public void setVersions(ArrayList<Date> _versions) {
	   // Stores the caller's list itself, so later changes through either reference are seen by
	   // both.
	   versions = _versions;
   }

	public ArrayList<Date> getVersions() {
	   return versions;
   }

	@Override
  public String getSubAccount() {
    return subAccount;
  }

  @Override
  public void setSubAccount(String subAccount) {
    this.subAccount = subAccount;
  }  
}
