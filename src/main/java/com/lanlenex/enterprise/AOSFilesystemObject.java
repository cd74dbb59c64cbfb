/*
 * Base for folders and files held in a box: subclasses supply box, sub-account and path storage,
 * while this class keeps dates, a version and a numeric type code. The type code decides isFolder,
 * and FolderFirstComparator orders listings with folders ahead of other objects.
 */
package com.lanlenex.enterprise;

import java.util.Comparator;
import java.util.Date;

public abstract class AOSFilesystemObject extends AOSObject 
{	
	public static final int FILE_SYSTEM_OBJECT = 0;
	public static final int FOLDER = 21;
	public static final int PINNED_FILE = 14;
	public static final int PINNED_FOLDER = 23;
	public static final int VIRTUAL_FILE = 16;
	public static final int VIRTUAL_FOLDER = 25;
	public static final int SEARCH_FOLDER = 27;
	public static final int SEARCH_FILE = 18;
	public static final int FILE = 12;
	
	abstract public void setBox(String box);
	abstract public String getBox();
	
	abstract public void setSubAccount(String subAccount);
	abstract public String getSubAccount();
	
	abstract public void setPath(String path);
	abstract public String getPath();

	private Date ModifiedDateTime = null;		//Date in server
	private Date LastBackupDateTime = null;		//Date in server
	
	private String version = null;
	
	protected int type = FILE_SYSTEM_OBJECT;
	
	public void setModifiedDateTime(Date date)
	{
		ModifiedDateTime = date;
	}

	/**
	 * Every folder code is 21 or above and every file code below it, so PINNED_FOLDER (23) counts
	 * as a folder and SEARCH_FILE (18) does not; the default FILE_SYSTEM_OBJECT (0) is not a
	 * folder.
	 */
	public boolean isFolder()
	{
		return ((type >= FOLDER) ? true : false);
	}
	
	public Date getModifiedDateTime()
	{
		return ModifiedDateTime;
	}
	
	public void setLastBackupDateTime(Date date)
	{
		LastBackupDateTime = date;
	}
	
	public Date getLastBackupDateTime()
	{
		return LastBackupDateTime;
	}
	
	public void setVersion(String vers)
	{
		version = vers;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * Two objects match when names are equal and both are AOSRegularFile or both AOSFolder; equal
	 * names across those kinds give false.
	 */
	public boolean equals(AOSFilesystemObject object)
	{
		if (this.getName().equals(object.getName()) 
				&& (((this instanceof AOSRegularFile) && (object instanceof AOSRegularFile)) 
						|| (((this instanceof AOSFolder) && (object instanceof AOSFolder)))))
			return true; 
		
		return false;
	}
	
    public int getType()
    {
        return type;
    }
    
    public static class FolderFirstComparator implements Comparator<AOSFilesystemObject>
    {
	
		@Override
		public int compare(AOSFilesystemObject object1, AOSFilesystemObject object2) 
		{
			// Objects of the same runtime class fall back to compareTo; otherwise an AOSFolder
			// sorts first.
			if (object1.getClass().equals(object2.getClass()))
				return object1.compareTo(object2);
			else
				if (object1 instanceof AOSFolder)
					return -1;
				else if (object2 instanceof AOSFolder)
					return 1;
				else
					return object1.compareTo(object2);
		}
    }

}
