/*
 * Reads one box description from JSON into a created date, name, display name, kind and optional
 * byte size. parse hands only JSON structure errors back to its caller; a bad date or size is
 * logged and that field keeps its prior value.
 */
package com.lanlenex.enterprise;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AOSBox extends AOSObject
{
	public static final String DateFormatForJSON = "yyyy-MM-dd'T'HH:mm:ss";
	
	private Date createdDate;
	private String kind;
	private String displayName;
	private long size;

	private static final String jsonCreated = "created";
	private static final String jsonName = "name";
	private static final String jsonDisplayName = "displayName";
	private static final String jsonKind = "kind";
	private static final String JSON_SIZE = "size";

	private static final String TAG_PARSE = "AOSBox parse";


	public AOSBox()
	{
		createdDate = null;
		kind = null;
		displayName = null;
		size = 0;
	}

	@Override
	public Exception parse(String _json)
	{
		android.util.Log.i(TAG_PARSE, _json);
		JSONException exception = null;

		// SimpleDateFormat reads the text in the device's default time zone, and a new formatter
		// is made for each call.
		SimpleDateFormat sdf = new SimpleDateFormat(DateFormatForJSON);

		try
		{
			JSONObject jsonItem = new JSONObject(_json);

			// A date that does not match the pattern is only logged, so createdDate stays null on
			// a new box; a missing created key instead throws JSONException to the outer catch.
			try
			{
				setCreatedDate(sdf.parse(jsonItem.getString(jsonCreated)));
			}
			catch (ParseException _e)
			{
				_e.printStackTrace();
			}

			setName(jsonItem.getString(jsonName));
			setDisplayName(jsonItem.getString(jsonDisplayName));
			
			setKind(jsonItem.getString(jsonKind));

			// size is optional: absent or not a number, it stays 0.
			if (jsonItem.has(JSON_SIZE))
				try
				{
					setSize(jsonItem.getLong(JSON_SIZE));
				}
				catch (Exception _e)
				{
					android.util.Log.e(TAG_PARSE, "Error parsing size field."); //$NON-NLS-1$
				}

		}
		catch (JSONException _e)
		{
			_e.printStackTrace();
			exception = _e;
		}

		return exception;
	}

	public void setCreatedDate(Date _createdDate)
	{
		createdDate = _createdDate;
	}

	public Date getCreatedDate()
	{
		return createdDate;
	}

	public void setKind(String _kind)
	{
		kind = _kind;
	}

	public String getKind()
	{
		return kind;
	}

	public void setDisplayName(String _displayName)
	{
		displayName = _displayName;
	}

	public String getDisplayName()
	{
		return displayName;
	}
	
	public long getSize()
	{
		return size;
	}
	
	private void setSize(long _size)
	{
		size = _size;
	}
}
