/*
 * Static helpers shared across the app's screens. They cover fixed key strings and formats, paths
 * under external storage, user messages built from task errors, toasts, and email checks. They
 * also turn a links task into clipboard text or an email intent, send the user back to login, and
 * compute MD5 checksums. The link helpers read AOSLinksHolder results and report through the toast
 * helpers. deleteCloneFile combines the storage path and checksum helpers to remove a duplicate of
 * a given file from the camera folder.
 */
package com.ralrorel.ralrorel.enterprise.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ralrorel.ralrorel.enterprise.R;
import com.ralrorel.ralrorel.enterprise.activities.LoginActivity;
import com.lanlenex.enterprise.AOSError;
import com.lanlenex.enterprise.AOSErrorType;
import com.lanlenex.enterprise.AOSLinksHolder;
import com.lanlenex.enterprise.AOSTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AppHelper {
	// Constants
	public static final String APP_STATE = "AppState";
	public static final String APP_STARTED = "AppStarted";
	public static final String USE_WIFIONLY = "UseWiFiOnly";
	public static final String FIRST_RUN = "FirstRun";
	public static final String RESTART = "Restart";
	public static final String LISTFOLDERS_FIRST = "ListFoldersFirst";
	public static final String DISABLESYNC_INROAMING = "DisableSyncInRoaming";

	public static final String APP_BOX = "AppBox";
	public static final String APP_PATH = "AppPath";

	public static final String MAGIC_BOX = "MagicBox";
	public static final String MAGIC_BOX_DISPLAY_NAME = "MagicBoxDisplayName";
	public static final String CACHE_SIZE = "CacheSize";
	public static final String PHOTO_SYNC_RUN = "PhotoSyncRun";
	public static final String SIGNIN_AUTOMATIC = "SineInAutomaticaly";
	public static final String PASSWORD = "Password";
	public static final String LOGIN = "Login";
	public static final String SHOW_TUTORIAL = "ShowTutorial";
	
	/**
	 * Pattern for SimpleDateFormat-style parsing: year-month-day, a literal T, then 24-hour time
	 * with seconds and no zone.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final int MESSAGE_DURATION = Toast.LENGTH_SHORT;
	public static final int SPLASH_DISPLAY_LENGTH = 500;
	public static final String VERSION = "version";
	
	private static final String MNT_SDCARD_DCIM = "/DCIM/";
	private static final String MNT_SDCARD_DCIM_CAMERA = "/DCIM/Camera/";
	
	public static String getCameraDir() {
		// The constant ends with a slash, but wrapping the path in File drops the trailing
		// separator, so the returned path ends in "/DCIM/Camera".
		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + MNT_SDCARD_DCIM_CAMERA;	
		File file = new File(storagePath);
		return file.getAbsolutePath();
	}
	
	public static String getDCIMDir() {
		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + MNT_SDCARD_DCIM;	
		File file = new File(storagePath);
		return file.getAbsolutePath();
	}
	
	/**
	 * The local part is 1 to 256 letters, digits or + . _ % -, followed by @. Next comes a label
	 * starting with a letter or digit and up to 65 characters long, then one or more dot-prefixed
	 * labels of up to 26 characters each. A host with no dot-separated label is rejected.
	 */
	public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	/**
	 * A protected constructor keeps callers outside the package and subclasses from creating
	 * instances; every member is static.
	 */
	protected AppHelper() {
	}
	
	/**
	 * Maps the error type to a localized string. Server errors append the HTTP error after a
	 * space, and service errors append the service error's code, which must be non-null. A null
	 * error or type throws from the switch.
	 */
	public static String generateMessageFromError(Context _context, AOSError _error) {
		String errorMessage = "";
		
		switch (_error.getType()) {
			case CONNECTION_ERROR:
				errorMessage = _context.getString(R.string.connection_problem);
				break;
			case SERVER_ERROR:
				errorMessage = _context.getString(R.string.server_error) + " " +  _error.getHttpError();
				break;
			case SERVICE_ERROR:
				errorMessage = _context.getString(R.string.service_error) +  " " + _error.getServiceError().getCode();
				break;
			case SYSTEM_ERROR:
				errorMessage = _context.getString(R.string.system_error);
				break;
			case FORBIDDEN_CONNECTION_ERROR:
				errorMessage = _context.getString(R.string.forbidden_error);
				break;
			case INTERRUPTED_TASK_ERROR:
				errorMessage = _context.getString(R.string.operation_caceled);
				break;
			default:
				errorMessage = _context.getString(R.string.unknown_error);
				break;
		}
		
		return errorMessage;
	}
	
	public static void showMessage(Context _context, int resIdMessage) {
		String message = _context.getString(resIdMessage);
		showMessage(_context, message, MESSAGE_DURATION);
	}

	public static void showMessage(Context _context, String message) {
		showMessage(_context, message, MESSAGE_DURATION);
	}
	
	/**
	 * Both shorter overloads end here. The call logs the context and text, then shows a toast,
	 * which needs a thread with a Looper, normally the main thread.
	 */
	public static void showMessage(Context _context, String message, int toast_showtime) {
		
			android.util.Log.i("SHOW TOAST ", _context.toString() + " " + message);
			Toast.makeText(_context, message, toast_showtime).show();
	}
	
	public static String showInputDialog(Context _context, String _title, String _message) {
		
		
		
		return null;
	}

	public static boolean isValidEmail(String email) {
		// matches() requires the whole string to fit the pattern, and a null email throws
		// NullPointerException.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	@SuppressWarnings("deprecation")
	public static void copyLinksToClipboard(Activity context, AOSTask task, boolean isMultiselect) {
		ClipboardManager ClipMan = (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);

        AOSLinksHolder linksHolder = (AOSLinksHolder) task.dataObject();
        ArrayList<AOSLinksHolder.Link> links = linksHolder.getLinks();
        if (links.size() == 0) {
        	showMessage(context, R.string.canNotObtainLinks);
        	return;
        }

        // The confirmation toast appears before the text is built and copied.
        if (links.size() == 1) 
        	showMessage(context, R.string.link_copied);
        else
        	showMessage(context, R.string.links_copied);
        
        
        StringBuilder sb = new StringBuilder();
        // In multiselect mode, each link becomes a formatted header line, its URI and a blank
        // line, so two links give six lines. Otherwise, only the first link's URI is copied, even
        // if there are more.
        if (isMultiselect) {
        	for (int i = 0; i < links.size(); ++i) {
        		sb.append(String.format(context.getString(R.string.this_is_the_link_to),links.get(i).path));
        		sb.append("\n");
        		sb.append(links.get(i).uri);
        		sb.append("\n");
        		sb.append("\n");
        	}
        } else {
        	sb.append(links.get(0).uri);
        }
        
        ClipMan.setText(sb.toString());
	}

	/**
	 * Builds an ACTION_SEND intent carrying the links as text. With no links, it shows a message
	 * and returns null, so callers must check for null before starting an activity.
	 */
	public static Intent prepareEmailIntent(Activity context, AOSTask task, boolean isMultiselect) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");				

		AOSLinksHolder linksHolder = (AOSLinksHolder) task.dataObject();
        ArrayList<AOSLinksHolder.Link> links = linksHolder.getLinks();
        int n = links.size();
        if (n == 0) {
        	showMessage(context, R.string.canNotObtainLinks);
        	return null;
        }

        StringBuilder sb = new StringBuilder();
        
        sb.append(context.getString(R.string.hi));
		sb.append("\n");		
		
    	// The body lists every link whether or not isMultiselect is set; the flag changes only the
    	// subject line.
    	for (int i = 0; i < n; ++i) {
    		sb.append(String.format(context.getString(R.string.this_is_the_link_to),links.get(i).path));
    		sb.append("\n");
    		sb.append(String.format("%s", links.get(i).uri));
    		sb.append("\n");
    		sb.append("\n");
    	}

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

		if (isMultiselect)
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.links_to_my_files));
		else
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.link_to),links.get(0).path));
		
		return emailIntent;
	
	}
	
	public static void reloginApp(Activity activity) {
		android.util.Log.w("RELOGIN","RELOGIN");
		android.util.Log.w("RELOGIN","RELOGIN");
		android.util.Log.w("RELOGIN","RELOGIN");
		Intent intent = new Intent(activity, LoginActivity.class);
		// NEW_TASK together with CLEAR_TOP puts LoginActivity on top of a cleared stack, and the
		// calling activity is finished as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();		
	}
	
	/**
	 * Reads the file in 1024-byte chunks into an MD5 digest and returns its 16 bytes. A zero-byte
	 * read is skipped, the loop stops when read returns -1, and open or read errors propagate to
	 * the caller.
	 */
	public static byte[] createChecksum(String filename) throws Exception
    {
       InputStream fis =  new FileInputStream(filename);

       byte[] buffer = new byte[1024];
       MessageDigest complete = MessageDigest.getInstance("MD5");
       int numRead;
       do {
           numRead = fis.read(buffer);
           if (numRead > 0) {
               complete.update(buffer, 0, numRead);
           }
       } while (numRead != -1);
       fis.close();
       return complete.digest();
   }

   // Hex string of the file's MD5 digest
   public static String getMD5Checksum(String filename) throws Exception {
       byte[] b = createChecksum(filename);
       String result = "";
       for (int i=0; i < b.length; i++) {
           // Adding 0x100 forces three hex digits, and substring(1) drops the leading one. For
           // example, byte 0x0A gives 266, which is "10a" and becomes "0a", while byte -1 gives
           // 511, which is "1ff" and becomes "ff".
           result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
       }
       return result;
    }
   
   /**
    * Scans the camera folder for another regular file with the same length, a different name and
    * an equal MD5. It deletes the first such file and returns it, or returns null when none
    * matches or the folder cannot be listed.
    */
   public static File deleteCloneFile(String filename) {
	    File file = new File(filename);	
	    String md5Checksum = null;
	    File currentFolder = new File(AppHelper.getCameraDir());

	    if (currentFolder != null && file != null) {
	    	File items[] = currentFolder.listFiles();
	    	if (items != null) {
	    		for(File f : items) {
		    		// The length and name checks run before any hashing, so only same-sized files
		    		// with other names are read. Names are compared without folders.
		    		if (f.isFile() &&
		    				f.length() == file.length() && 
		    				f.getName().equals(file.getName()) == false) {
		    			// The given file's checksum is computed lazily, on the first size match
		    			// only. If that attempt fails, the next candidate tries again.
		    			if (md5Checksum == null) {
		    				try {
		    					md5Checksum = AppHelper.getMD5Checksum(file.getAbsolutePath());
				    	    } catch(Exception e) {
				    	    	e.printStackTrace();
				    	    }			    				    			
		    			}
		    			
		    			String suspectedMD5Checksum = null;
		    			try {
		    				suspectedMD5Checksum = AppHelper.getMD5Checksum(f.getAbsolutePath());
			    	    } catch(Exception e) {
			    	    	e.printStackTrace();
			    	    }			    	    			    	
		    			
		    			// equals(null) is false, so a candidate whose checksum failed is never
		    			// deleted.
		    			if (md5Checksum != null && md5Checksum.equals(suspectedMD5Checksum)) {
		    				android.util.Log.w("DELETE","Delete clone " + f.getAbsolutePath());
		    				f.delete();
		    				return f;
		    			}
		    		}
		    	}
	    	}
	    }
	    return null;
	}
   
}
