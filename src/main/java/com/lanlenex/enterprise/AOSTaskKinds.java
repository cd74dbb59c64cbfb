/*
 * String constants naming task kinds, the values AOSTask.kind() is documented to return. Most are
 * single lowercase words, but ACCOUNTDATA contains a space, so a value compared against it must
 * match that text exactly.
 */
package com.lanlenex.enterprise;

/**
 * Constants class saves AOSTasks types names.  
 */
public class AOSTaskKinds {
	public static final String LOGIN = "login";
	public static final String AUTOLOGIN = "autologin";
	public static final String LOGOUT = "logout"; 
	public static final String BOXLIST = "boxlist";
	public static final String FOLDERLIST = "folderlist";

	public static final String BACKUPFILE = "backupfile";
	public static final String PUTFILE = "putfile";
	public static final String PUSH = "push";
	
	public static final String DOWNLOADFILE = "downloadfile";
	public static final String DOWNLOADIMAGE = "downloadimage";

	public static final String DELETE = "delete";

	public static final String NEWFOLDER = "newfolder";
	
	public static final String COPYLINKS = "copylinks";
	
	public static final String CHECKUPDATES = "checkupdates";
	
	public static final String FILEPROPERTIES = "fileproperties";
	
	public static final String ACCOUNTDATA = "account data";
	
	
	public static final String SHARE = "share";
	public static final String UNSHARE = "unshare";
	public static final String SEARCH = "search";
	 
	
	
}
