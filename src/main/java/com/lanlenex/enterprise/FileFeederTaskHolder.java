/*
 * Identifies one file task by sub-account, box, path and version, compared field by field so that
 * two holders built from the same values count as the same task.
 */
package com.lanlenex.enterprise;

/**
 * Groups sub-account, box, path and version for one file task.
 */
public class FileFeederTaskHolder {

	private String subAccount = null;
	private String box = null;
	private String path = null;
	/**
	 * Version is the only field with a setter, so it can change after construction and changes
	 * equality.
	 */
	private String version = null;
	
	public FileFeederTaskHolder(String _subAccount, String _box, String _path, String _version){
		subAccount = _subAccount;
		box = _box;
		path = _path;
		setVersion(_version);
	}
	
	public String getBox() {
		return box;
	}

	public String getPath() {
		return path;
	}

	public String getVersion() {
		return version;
	}
	
	public String getSubAccount(){
		return subAccount;
	}

	/**
	 * Two holders are equal when all four fields match, and null matches only null. A non-holder
	 * falls back to Object identity.
	 */
	@Override
	public boolean equals(Object _object) {
		if(!(_object instanceof FileFeederTaskHolder))
			return super.equals(_object);
		FileFeederTaskHolder holder = (FileFeederTaskHolder)_object;
		
		// Example: ("a", "b", "/x", null) equals another ("a", "b", "/x", null). Setting the
		// version of one of them to "2" makes them differ, as does "/x" against "/X".
		return ((holder.subAccount == null && subAccount == null) || (holder.subAccount != null && holder.subAccount.equals(subAccount)))&&
		((holder.box == null && box == null) || (holder.box != null && holder.box.equals(box)))&&
		((holder.path == null && path == null) || (holder.path != null && holder.path.equals(path)))&&
		((holder.getVersion() == null && getVersion() == null) || (holder.getVersion() != null && holder.getVersion().equals(getVersion())));
	}

	public void setVersion(String version) {
		this.version = version;
	}	
}
