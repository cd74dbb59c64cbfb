/*
 * Parses one folder entry of a search response into a name, dates, a version and a path normalised
 * the same way as for search files.
 */
package com.lanlenex.enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSSearchFolder extends AOSFolder {

	public AOSSearchFolder() {
		type = SEARCH_FOLDER;
	}
	
	@Override
	public Exception parse(String data) {
		Exception exception = null;
		
		try {
			JSONObject json = new JSONObject(data);
			setName(json.getString("name"));
			
			//from search
			  SimpleDateFormat df = ApiHelper.getDateFormater();
		          
		      setModifiedDateTime(df.parse(json.getString("lastModified")));
		      setLastBackupDateTime(df.parse(json.getString("lastBackup")));
       
		      // The version is filled with the raw lastBackup string.
		      setVersion(json.getString("lastBackup"));
		      
		      String path = json.getString("path").replace("\\", "/");
					  
		      // Example: the value A\B\ becomes "A/B/", then "A/B", stored as "/A/B".
		      if (path.endsWith("/") && path.length() > 1)
	    	  {
	      	  path = path.substring(0, (path.length()-1));
	    	  }
				  
		      setPath("/" + path);		   
					
				
		} catch (JSONException e) {			
			exception = e;
			e.printStackTrace();
		} catch (ParseException e) {
			exception = e;
			e.printStackTrace();
		}
		return exception;
	}	
}
