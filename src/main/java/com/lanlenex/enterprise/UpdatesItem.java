/*
 * Holds one entry of an updates listing: where it lives (sub-account, box, path), its version,
 * dates, size, key, and whether it is a file or a folder. Fields start null or zero and are filled
 * through setters.
 */
package com.lanlenex.enterprise;

import java.util.Date;

public class UpdatesItem {

	/**
	 * These are the values for type; the field starts at 0, so an item counts as FILE until
	 * setType changes it.
	 */
	public static final int FOLDER = 1;
	public static final int FILE = 0;
	
	private String subAccount = null;
	private String box = null;
	private String path = null;
	private String version = null;
	private Date lastModified = null;
	private Date lastBackedup = null;
	private long size = 0;
	private String enckey = null;
	private int type = 0;
	
	/**
	 * The box and path setters have package access, so only code in this package can set them,
	 * while the other fields have public setters.
	 */
	void setBox(String box) {
		this.box = box;
	}
	
	public String getBox() {
		return box;
	}
	
	void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setEnckey(String enckey) {
		this.enckey = enckey;
	}
	
	public String getEnckey() {
		return enckey;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
	public Date getLastModified() {
		return lastModified;
	}
	
	public void setLastBackedup(Date lastBackedup) {
		this.lastBackedup = lastBackedup;
	}
	
	public Date getLastBackedup() {
		return lastBackedup;
	}

	public String getSubAccount() {
		return subAccount;
	}
	
	public void setSubAccount(String subAccount) {
		this.subAccount = subAccount;
	}
}
