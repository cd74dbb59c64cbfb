/*
 * Holds one sub-account read from a JSON object: its name, its display name and the date its
 * validity ends. parse fills these fields from the keys name, displayName and validTill. The day
 * count and the date text are both derived from the stored date, so they need parse or
 * setValidTillDate to have run first.
 */
package com.lanlenex.enterprise;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSSubAccount  extends AOSObject {
	
	private static final String TAG_PARSE = "AOSSubAccount parse";
	
	public static final String DateFormatForJSON = "yyyy-MM-dd'T'HH:mm:ss"; 

	private static final String jsonName = "name";
	private static final String jsonDisplayName = "displayName";
	private static final String jsonValidTill = "validTill";
	
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000; 
	
	private Date validTillDate = null;
	private String displayName = null;
	

	@Override
	public Exception parse(String json) {
		Log.i(TAG_PARSE, json);
		JSONException result = null;
		
		// No time zone is set on the formatter, so the validTill text is read as wall-clock time
		// in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DateFormatForJSON);
		
		try {
			JSONObject jsonForm = new JSONObject(json);

			try {
				// A missing validTill key makes getString throw JSONException, so the name fields
				// are skipped as well. A badly formatted date only logs and leaves validTillDate
				// as it was.
				Date validTill = sdf.parse(jsonForm.getString(jsonValidTill));
				this.setValidTillDate(validTill);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			this.setName(jsonForm.getString(jsonName));
			this.setDisplayName(jsonForm.getString(jsonDisplayName));
			
		} catch (JSONException e) {
			// The exception is returned rather than thrown; null means all three keys were
			// present.
			result = e;
			e.printStackTrace();
		}
		
	    return result;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public Date getValidTillDate() {
		return validTillDate;
	}

	public void setValidTillDate(Date validTillDate) {
		this.validTillDate = validTillDate;
	}
	
	/**
	 * Returns whole calendar days between now and validTillDate, or 0 when no date is set. The
	 * absolute value is taken, so a date already past also gives a positive count.
	 */
	public long getDaysToExparation() {
		long result = 0;
		
		if (getValidTillDate() != null) {
			Calendar c1 = Calendar.getInstance();
			c1.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			Calendar c2 = Calendar.getInstance();
			c2.setTimeZone(TimeZone.getTimeZone("UTC"));
			c2.setTime(getValidTillDate());
			
			result = calculateDeltaInDays(c1, c2);
		}
		
		return result;
	}
	
	/**
	 * Both calendars are cloned and truncated to midnight before subtracting, so the time of day
	 * does not count. For example, now at 10 Mar 15:00 and a date of 12 Mar 09:00 give a
	 * difference of 2 days. UTC has no daylight shift, so dividing by MILLISECS_PER_DAY gives
	 * whole days.
	 */
	long calculateDeltaInDays(Calendar c1, Calendar c2) {
		long result = 0;
		
		if(c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
		   c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
		   c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)){
			
			result = 0;
			
		} else {
		
			Calendar date1 = (Calendar) c1.clone();
			Calendar date2 = (Calendar) c2.clone();
		
			date1.set(Calendar.HOUR_OF_DAY, 0);
			date1.set(Calendar.MINUTE, 0);
			date1.set(Calendar.SECOND, 0);
			date1.set(Calendar.MILLISECOND, 0);
		
			date2.set(Calendar.HOUR_OF_DAY, 0);
			date2.set(Calendar.MINUTE, 0);
			date2.set(Calendar.SECOND, 0);
			date2.set(Calendar.MILLISECOND, 0);
		
			long diff = date1.getTimeInMillis() - date2.getTimeInMillis();
		
			long days = diff/(MILLISECS_PER_DAY); 
		
			result = Math.abs(days);
		}
		
		return result;
	}

	
	public String getExparationDateText(Context context) {
		Date localDate = ApiHelper.convertGreenwichToLocal(getValidTillDate());
		return DateFormat.getLongDateFormat(context).format(localDate);
	}
	
}
