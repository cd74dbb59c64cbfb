/*
 * Represents the archive root: total size and free space, an expiry date, an optional sub-account,
 * and the boxes. parse reads the numbers from "info.storage" and turns each element of the
 * top-level "archives" array into an AOSBox. It returns the caught JSONException or null. clone
 * gives a copy that has its own box list.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         AOSStorage Class is used for representing a root level of Ralrorel archive structure.
 *         It contains information about archive size, free space, box list and subacoount.
 * 
 */
public class AOSStorage extends AOSObject implements Cloneable {
  
  /**
   * JSON keys that parse looks up. The storage fields live under info.storage, and the box array
   * sits at the top level.
   */
  private static final String jsonStorage = "storage";
  private static final String jsonInfo = "info";
  private static final String jsonArchives = "archives";
  private static final String jsonSubAccount = "subAccount";
  private static final String jsonSize = "size";
  private static final String jsonFreeSpace = "freeSpace";
  private static final String jsonValidTill = "validTill";
  
  public long Size = 0;
	public long FreeSpace = 0;
	private Date ValidTillDate = null;
	private String subAccount = null;
	public List<AOSBox> Boxes = null;
	
	@Override
	public Exception parse(String data) {
		
	  Log.i("AOSStorage parse", data);
		JSONException exception = null;
		
		 SimpleDateFormat df = ApiHelper.getDateFormater();
		
	  try {
			
			JSONObject json = new JSONObject(data);
			JSONObject storage = json.getJSONObject(jsonInfo).getJSONObject(jsonStorage);
			
			// A missing subAccount yields null rather than an error.
			setSubAccount(storage.optString(jsonSubAccount, null));
			
			Size = storage.getLong(jsonSize);
			FreeSpace = storage.getLong(jsonFreeSpace);
			
			// An unparsable validTill only leaves ValidTillDate null. Parsing goes on to the
			// boxes.
			try {
				ValidTillDate = df.parse(storage.getString(jsonValidTill));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			JSONArray boxes = json.getJSONArray(jsonArchives);
			// Boxes is replaced on every successful reach of this line. It stays null, or keeps
			// its old list, if parsing fails earlier.
			Boxes = new ArrayList<AOSBox>(boxes.length());
			
			for(int i=0; i< boxes.length(); ++i) {
				AOSBox box = new AOSBox();
				// Each box's parse result is ignored, so a box that fails is still added.
				box.parse(boxes.getString(i));
				Boxes.add(box);
			}
			
    } catch (JSONException e) {
			exception = e;
			e.printStackTrace();
		}
		return exception;
	}
        
	/**
	 * ValidTillDate is stored as parsed, and only this getter converts it to local time.
	 */
	public Date getValidTillDate() {
	  // convert GMT/Greewich to local timezone
	  return ApiHelper.convertGreenwichToLocal(ValidTillDate);
  }
	
	public String getSubAccount() {
    return subAccount;
  }

  public void setSubAccount(String subAccount) {
    this.subAccount = subAccount;
  }

  @Override
  public AOSStorage clone() {
    // A copy with its own box list; the boxes themselves are shared.
    try {
      AOSStorage copy = (AOSStorage)super.clone();
      if (Boxes != null) copy.Boxes = new ArrayList<AOSBox>(Boxes);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
