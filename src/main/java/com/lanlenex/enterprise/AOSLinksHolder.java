/*
 * Collects pairs of path and encryptedUrl values from the links array of a JSON document into Link
 * objects.
 */
package com.lanlenex.enterprise;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSLinksHolder extends AOSObject
{
	private ArrayList<Link> linksList;

	public class Link
	{
		public Link(String _path, String _uri)
		{
			path = _path;
			uri = _uri;
		}

		public String path = null;
		public String uri = null;
	}

	public AOSLinksHolder()
	{
		linksList = new ArrayList<Link>();
	}

	@Override
	public Exception parse(String _json)
	{
		StringBuilder result = new StringBuilder();
		JSONException exception = null;
		try
		{
			JSONObject json = new JSONObject(_json);
			JSONArray jarray = json.getJSONArray("links"); //$NON-NLS-1$
			// A malformed entry is logged and skipped so the others still load; only a bad
			// document or a missing links array is returned. Entries are appended to the current
			// list, which parse never clears.
			for (int j = 0; j < jarray.length(); ++j)
			{
				try
				{
					linksList.add(new Link(jarray.getJSONObject(j).getString("path"), jarray.getJSONObject(j).getString("encryptedUrl"))); //$NON-NLS-1$ //$NON-NLS-2$

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		}
		catch (JSONException _e)
		{
			_e.printStackTrace();
			exception = _e;
		}

		return exception;
	}

	/**
	 * Replaces the list by reference, so later parses append to the list passed in.
	 */
	public void setLinks(ArrayList<Link> links)
	{
		this.linksList = links;
	}

	public ArrayList<Link> getLinks()
	{
		return this.linksList;
	}
}
