package com.lanlenex.enterprise;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Builds server command URLs from static host and sufix, shared by every caller.
 */
public class ApiHelper {
		
	/**
	 * Default server, taken from the Java system property "aos.server" when it is set;
	 * setServerUrl replaces it.
	 */
	public static String host = System.getProperty("aos.server", "https://mobileapi-enterprise.example");
	
	
	/**
	 * Path to the folder in the device memory card where package saves it cache.
	 */
	public static final String APP_CACHE_PATH = "/Android/data/com.ralrorel.ralrorel.enterprise";
	
	public static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String SHORTDATEFORMAT = "yyyy-MM-dd";
	/**
	 * HH is the 24-hour field, so 13:05 formats as 13:05.
	 */
	public static final String TIMEDATEFORMAT = "yyyy-MM-dd'T'HH:mm"; 
	
	/**
	 * Default path; setServerUrl replaces it with "" or "/".
	 */
	public static String sufix = "/enterprise/mobile/v1/";
	private static final String slash = "/";

	// initial host and sufix values
	public static final String baseHost = host;
	/**
	 * Copied once at class load, so they keep the starting host and sufix after setServerUrl.
	 */
	public static final String baseSufix = sufix; 

	public static final String loginOperation = "login";
	public static final String autoLoginOperation = "autologin";
	public static final String autoLoginAnswerTitle = "autoLoginURL";
	public static final String logoutOperation = "logout";
	public static final String updateOperation = "updates";
	public static final String listOperation = "list";
	/**
	 * Same text as listOperation; getAccountCommand differs only by having no sub-account segment.
	 */
	public static final String accountOperation = "list";
	public static final String copyOperation = "link";
	public static final String downloadOperation = "recv";
	public static final String downloadImageOperation = "img";
	public static final String backupOperation = "backup";
	public static final String deleteOperation = "delete";
	public static final String filePropertiesOperation = "prop";
	public static final String newFolderOperation = "create";
	
	public static final String searchOperation = "search";
	public static final String shareOperation = "share";
	public static final String unShareOperation = "unshare";
	
	public static final String loginParam = "login";
	public static final String passwordParam = "password";
	public static final String versionParam = "version";
	
	public static final String enlargeParam = "enlarge";
	
	public static final String widthParam = "w";
	public static final String heightParam = "h";
	public static final String scaleParam = "scale";
	
	public static final String encKeyParam = "encKey";
	public static final String forceRenewParam = "forceRenew";
	public static final String isNewDeviceParam = "isNewDevice";
	
	public static final String searchParam = "q";
	
	public static final String jsonContentType = "application/json; charset=UTF-8";
	public static final String formUTF8ContentType = "application/x-www-form-urlencoded; charset=UTF-8";
	
	public static final String jsonResponseContentType = "application/json;charset=utf8";
	
	/**
	 * Only holds constants, read as ApiHelper.BoxKinds.X without an ApiHelper instance.
	 */
	public class BoxKinds {
		public static final String BACKUP = "backup";
		public static final String FILESYSTEM = "filesystem";
		public static final String SYNC = "sync";
		public static final String DISK_BACKUP = "disk";
		public static final String PINNED = "pinned";
		public static final String UPDATE = "update";
	}

	/**
	 * Returns current host and sufix, the start of every command path.
	 * @return command prefix.
	 */
	public static String getCommandPrefix(){
		// Every command is host + sufix + operation, e.g. the default host +
		// "/enterprise/mobile/v1/" + "login".
		return host + sufix;
	}
	
	/**
	 * Returns path for sending data to server for login.
	 * @return 
	 */
	public static String getLoginCommand(){
		return getCommandPrefix() + loginOperation; 
	}
	
	/**
	 * Returns path for sending data to server for autologin.
	 * @return 
	 */
	public static String getAutoLoginCommand(){
		return getCommandPrefix() + autoLoginOperation; 
	}
	
	/**
	 * Returns path for sending data to server for logout.
	 * @return 
	 */
	public static String getLogoutCommand(){
		return getCommandPrefix() + logoutOperation; 
	}

	/**
	 * Returns path for sending data to server for listing subaccounts.
	 * @param subAccount subaccount name.
	 * @return 
	 */
	public static String getListCommand(String subAccount){
		// The sub-account is split on slashes and each part encoded by escape.
		return getCommandPrefix() + listOperation + escape(subAccount); 
	}

	/**
	 * Returns path for sending data to server for listing saved boxes.
	 * @return 
	 */
	public static String getAccountCommand(){
		return getCommandPrefix() + accountOperation;
	}
	
	/**
	 * Returns path for sending data to server for downloading data.
	 * @return 
	 */
	public static String getDownloadCommand(){
		return getCommandPrefix() + downloadOperation; 
	}
	
	/**
	 * Returns path for sending data to server for downloading image and our sufix.
	 * @return 
	 */
	public static String getDownloadImageCommand(){
		return getCommandPrefix() + downloadImageOperation; 
	}
	
	
	/**
	 * Returns path for sending data to server for getting file property.
	 * @return 
	 */
	public static String getFilePropertiesCommand(){
		return getCommandPrefix() + filePropertiesOperation; 
	}

	/**
	 * Returns path for sending data to server for getting copy link.
	 * @return 
	 */
	public static String getCopyCommand(){
		return getCommandPrefix() + copyOperation; 
	}
	
	/**
	 * Returns path for sending data to server for getting updates list.
	 * @return 
	 */
	public static String getUpdateCommand(){
		return getCommandPrefix() + updateOperation; 
	}

	/**
	 * Returns path for sending data to server for backup.
	 * @return 
	 */
	public static String getBackupCommand(){
		return getCommandPrefix() + backupOperation; 
	}
	
	/**
	 * Returns path for creating new folder on server .
	 * @return 
	 */
	public static String getNewFolderCommand(){
		return getCommandPrefix() + newFolderOperation; 
	}
	
	/**
	 * Returns path for sending data to server for searching.
	 * @return 
	 */
	public static String getSearchCommand(){
		return getCommandPrefix() + searchOperation; 
	}

	/**
	 * Returns path for sending data to server for sharing.
	 * @return 
	 */
	public static String getShareCommand(){
		return getCommandPrefix() + shareOperation; 
	}

	/**
	 * Returns path for sending data to server for unshareing.
	 * @return 
	 */
	public static String getUnShareCommand(){
		return getCommandPrefix() + unShareOperation; 
	}
	
	/**
	 * Returns path for sending data to server for deleting data.
	 * @return 
	 */
	public static String getDeleteCommand(){
		return getCommandPrefix() + deleteOperation; 
	}
	
	/**
	 * Translate path to URL encoding.
	 * @param path path to translate.
	 * @return translated path.
	 */
	public static String escape(String path) {
		// Backslashes become slashes and empty segments are skipped, so "a b\\c" gives "/a%20b/c"
		// and "" or "/" gives "".
		StringTokenizer st = new StringTokenizer(path.replace("\\","/"), "/");
		StringBuilder sb = new StringBuilder();
		while(st.hasMoreTokens()) {
			sb.append("/");
			// URLEncoder writes a space as "+", which is changed to "%20" for paths; a literal
			// plus is already "%2B". The one-argument encode uses the platform default charset.
			sb.append(URLEncoder.encode(st.nextToken()).replace("+", "%20"));
		}
		
		return sb.toString();
	}

	/**
	 * Convert UTC date to local. 
	 *@param utcDate UTC date.
	 *@return Local date.
	 */
	public static Date convertGreenwichToLocal(Date utcDate) {
		
	
		// Shifts by the zone's raw offset plus DST savings when DST applies, e.g. UTC+2 with one
		// DST hour adds 3 hours.
		Calendar c = Calendar.getInstance();
		c.setTime(utcDate);
		TimeZone tz = TimeZone.getDefault();

		int bias = tz.getRawOffset() / (1000 * 60);
		// DST is judged at the unshifted instant.
		if(tz.useDaylightTime() && tz.inDaylightTime(c.getTime())) {
		long ds = tz.getDSTSavings();
		int daysBias = (int)(ds / (1000 * 60));
		bias += daysBias;
		  }

		// A Date has no zone, so the shift changes the instant itself; the result is for display
		// only.
		c.add(Calendar.MINUTE, bias);
		return c.getTime();
	}
	
	/**
	 * Sets host and sufix for working with new server.
	 * @param server server address.
	 */
	public static void setServerUrl(String server) {
		host = server; 
		if (host.endsWith("/")) {
			sufix = "";
		} else {
			sufix = "/";
		}
	}

	/**
	 * Get date formater, that set UTC timezone.
	 * @return date formater.
	 */
	public static SimpleDateFormat getUTCDateFormater() {
		// A fresh formatter per call, because SimpleDateFormat keeps state and must not be shared
		// across threads.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		return sdf;
	}
	
	/**
	 * Get standard date formater.
	 * @return date formater.
	 */
	public static SimpleDateFormat getDateFormater() {
		// Uses the device default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		return sdf;
	}
	
}
