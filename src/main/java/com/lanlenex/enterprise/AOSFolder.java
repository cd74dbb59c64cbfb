/*
 * Parses a folder from one of two JSON shapes: a listing wrapped in a folder object, with child
 * folders, files and paging counts, or a flat item with a name plus modification and backup dates.
 * Listing children are parsed recursively and take this folder's box and sub-account, and the
 * paging counts feed hasUnloadedRows.
 */
package com.lanlenex.enterprise;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AOSFolder extends AOSFilesystemObject
{
	public List<AOSFilesystemObject> subitems = new ArrayList<AOSFilesystemObject>();
	public String fullPath;
	private String box;
	private String subAccount;
	private String boxDisplayName;
	private String path;
	private long startRow;
	private long rowsCount;
	private long totalRows;

	private static final String json_START_ROW = "startRow";
	private static final String json_ROWS_COUNT = "rowsCount";
	private static final String json_TOTAL_ROWS = "totalRows";

	public AOSFolder()
	{
		type = FOLDER;
		fullPath = null;
		this.box = null;
		this.subAccount = null;
		this.boxDisplayName = null;
		this.path = null;
	}

	@Override
	public Exception parse(String _json)
	{
		JSONException exception = null;

		try
		{
			JSONObject jsonItem = new JSONObject(_json);

			// A folder key selects the listing shape; otherwise the object is read as a single
			// item entry.
			if (jsonItem.has("folder"))
				{
					JSONObject jsonFolder = jsonItem.getJSONObject("folder");
	
					// fullPath keeps the server string unchanged, while path and the name use
					// forward slashes; e.g. a\b\c gives path a/b/c and name c.
					fullPath = jsonFolder.getString("path");
	
					path = jsonFolder.getString("path").replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
					File temp = new File (jsonFolder.getString("path").replace("\\", "/")); //$NON-NLS-1$ //$NON-NLS-2$
	
					setName(temp.getName());
	
					setBox(jsonItem.getString("box")); //$NON-NLS-1$
					setSubAccount(jsonItem.getString("subAccount")); //$NON-NLS-1$
					// Paging counts are optional and default to 0.
					setStartRow(jsonItem.optLong(json_START_ROW, 0));
					setRowsCount(jsonItem.optLong(json_ROWS_COUNT, 0));
					setTotalRows(jsonItem.optLong(json_TOTAL_ROWS, 0));
	
					JSONArray jsonFolders = jsonFolder.getJSONArray("folders"); //$NON-NLS-1$
					for (int i = 0; i < jsonFolders.length(); ++i)
					{
						AOSFolder folder = new AOSFolder();
						// Each child's parse result is ignored, and box and sub-account are set
						// after it, so the parent's values override anything the child read.
						folder.parse(jsonFolders.getString(i));
						folder.setBox(getBox());
						folder.setSubAccount(getSubAccount());
	
						subitems.add(folder);
					}
	
					// Files are appended after all folders, so subitems lists folders first; a
					// missing folders or files array ends parsing with a JSONException, keeping
					// the items already added.
					JSONArray jsonFiles = jsonFolder.getJSONArray("files"); //$NON-NLS-1$
					for (int i = 0; i < jsonFiles.length(); ++i)
					{
						AOSRegularFile file = new AOSRegularFile();
						file.parse(jsonFiles.getString(i));
						file.setBox(getBox());
						file.setSubAccount(getSubAccount());

						subitems.add(file);
					}
				}
			else
				{
					setName(jsonItem.getString("name"));
					SimpleDateFormat sdf = ApiHelper.getDateFormater();
					
					// A bad date returns the ParseException at once, so a lastModified failure
					// leaves both dates and the version unset; version holds the raw lastBackup
					// text.
					try
					{
						setModifiedDateTime(sdf.parse(jsonItem.getString("lastModified")));
						setLastBackupDateTime(sdf.parse(jsonItem.getString("lastBackup")));
						setVersion( jsonItem.getString("lastBackup") );
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						return e;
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

	@Override
	public void setBox(String box)
	{
		this.box = box;
	}

	@Override
	public String getBox()
	{
		return box;
	}

	public void setBoxDisplayName(String boxDisplayName)
	{
		this.boxDisplayName = boxDisplayName;
	}

	public String getBoxDisplayName()
	{
		return boxDisplayName;
	}

	@Override
	public void setPath(String path)
	{
		this.path = path;
	}

	@Override
	public String getPath()
	{
		return path;
	}

	public long getStartRow() {
		return startRow;
	}

	public void setStartRow(long startRow) {
		this.startRow = startRow;
	}

	public long getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(long rowsCount) {
		this.rowsCount = rowsCount;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public boolean hasUnloadedRows() {
		// True while startRow + rowsCount is at most totalRows, e.g. 0 + 50 <= 120; false once the
		// sum exceeds totalRows.
		return startRow + rowsCount <= totalRows;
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
