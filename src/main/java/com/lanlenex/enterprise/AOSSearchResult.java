/*
 * Parses a whole search response: the searched path and box, then each entry of "folders" and
 * "files", as AOSSearchFolder and AOSSearchFile objects appended to subitems, folders first.
 * Returns null on success or the caught JSONException.
 */
package com.lanlenex.enterprise;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSSearchResult extends AOSObject {
	
	/**
	 * parse appends without clearing, so parsing twice into one instance repeats the entries.
	 */
	public List<AOSFilesystemObject> subitems = new ArrayList<AOSFilesystemObject>();
	private String box = null;
	private String path = null;
	
	@Override
	public Exception parse(String data) {
		JSONException exception = null;
		  
		try {
			JSONObject json = new JSONObject(data);
			setPath(json.getString("path").replace("\\", "/"));								
			
			// The name is the last segment of the converted path, so Docs\Sub gives "Sub".
			File path = new File(json.getString("path").replace("\\", "/"));			
			
			
			
			setName(path.getName());
			
			setBox(json.getString("box"));
			
			//folders
			JSONArray folders = json.getJSONArray("folders");
			
			
			int i;
			
			
			for (i=0; i<folders.length(); i++) {
				AOSSearchFolder folder = new AOSSearchFolder();
				// The child's parse result is ignored, so an entry that fails is still added with
				// whatever fields it managed to set.
				folder.parse(folders.getString(i));
				this.subitems.add(folder);		
			}
			
			//files
			JSONArray file = json.getJSONArray("files");
			
			for (i=0; i<file.length(); i++) {
				AOSSearchFile f = new AOSSearchFile();
				f.parse(file.getString(i));
				this.subitems.add(f);		
			}			
												
			return null;		
		} catch (JSONException e) {					
			exception = e;
			e.printStackTrace();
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
}
