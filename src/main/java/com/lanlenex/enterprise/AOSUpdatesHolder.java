/*
 * Parses an updates response into one flat list of UpdatesItem objects. Entries from the files
 * array come first, each tagged FILE, followed by entries from the folders array, each tagged
 * FOLDER. A helper converts each JSON entry and returns null on failure.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Incapsulate list of UpdatesItem. 
 */
public class AOSUpdatesHolder extends AOSObject {
	
	/**
	 * parse appends to this list and never clears it, so calling parse again adds to the earlier
	 * results.
	 */
	public List<UpdatesItem> items = new ArrayList<UpdatesItem>();
	
	@Override
	public Exception parse(String json) {
		Log.i("CHECK UPDATES response", json);
		
		JSONException result = null;
		
		try {
			// Both the files and the folders arrays are required. If folders is missing, the
			// JSONException is returned, but the file items already added stay in the list.
			JSONObject jsonForm = new JSONObject(json);
			
			// type 0 marks a file, type 1 a folder
			JSONArray jsonFiles = jsonForm.getJSONArray("files");
			// An entry with a bad or missing field is skipped.
			for (int index = 0; index < jsonFiles.length(); index++) {
				UpdatesItem item = getUpdateItemFromJSON(jsonFiles.getJSONObject(index));
				if (item != null) {
					item.setType(UpdatesItem.FILE);
					this.items.add(item);
				}
			}
			
			JSONArray jsonFolders = jsonForm.getJSONArray("folders");
			for (int index = 0; index < jsonFolders.length(); index++) {
				UpdatesItem item = getUpdateItemFromJSON(jsonFolders.getJSONObject(index));
				if (item != null) {
					item.setType(UpdatesItem.FOLDER);
					this.items.add(item);
				}
			}
			
		} catch (JSONException e) {
			result = e;
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Creating UpdatesItem object from request. 
	 * @param file response as JSONObject.	 
	 * @return updateItem or null.
	 */
	private UpdatesItem getUpdateItemFromJSON(JSONObject file) {
	
		// Uses the formatter without a fixed time zone, so dates are read in the device's default
		// zone.
		SimpleDateFormat sdf = ApiHelper.getDateFormater();
		UpdatesItem item = null;


		try {
			
			item = new UpdatesItem();
			item.setSubAccount(file.getString("subAccount"));
			item.setBox(file.getString("box"));
			item.setPath(file.getString("path"));
			item.setVersion(file.getString("version"));
			item.setLastBackedup(sdf.parse(file.getString("version")));
			item.setLastModified(sdf.parse(file.getString("lastModified")));
			// Any missing key or unparsable date drops the whole entry, because both catch blocks
			// reset item to null.
			item.setSize(file.getLong("size"));
			
		} catch (JSONException e) {
			e.printStackTrace();
			item = null;
        } catch (ParseException e1) {
			e1.printStackTrace();
			item = null;
		}

		return item;
    }
	
}
