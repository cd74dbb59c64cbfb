/*
 * Parses one file entry of a search response: its dates and size, version and name, and a path
 * converted to forward slashes with one leading slash. Like its parent, parse returns the caught
 * JSONException or null.
 */
package com.lanlenex.enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSSearchFile extends AOSRegularFile {
	
	public AOSSearchFile() 
	{
		type = SEARCH_FILE;
	}
	
	@Override
	public Exception parse(String data) {		
		JSONException exception = null;
		
    SimpleDateFormat df = ApiHelper.getDateFormater();
		
		try 
		{		
		  JSONObject json = new JSONObject(data);								
							
			 // A date that fails to parse skips the size, but version, name and path are still
			 // read below.
			 try 
			 {
       setModifiedDateTime(df.parse(json.getString("lastModified")));
       setLastBackupDateTime(df.parse(json.getString("lastBackup")));
       setSize(json.getLong("size"));
       
      } catch (ParseException e) 
      {
        e.printStackTrace();
      }
					  
			  setVersion(json.getString("version"));
			  setName(json.getString("name"));
			  
	      // Example: the value Docs\Sub\ becomes "Docs/Sub/", is trimmed to "Docs/Sub", and is
	      // stored as "/Docs/Sub". A lone "/" is not trimmed and is stored as "//".
	      String path = json.getString("path").replace("\\", "/");
			  
			  if (path.endsWith("/") && path.length() > 1)
	      {
	      	path = path.substring(0, (path.length()-1));
	      }
			  
			  setPath("/" + path);		  
									
		} catch (JSONException e) {
			exception = e;
			e.printStackTrace();
		}
		return exception;
	}	
}
