/*
 * Keeps downloaded data as files in one directory, and a file's extension marks its state: "new"
 * for an entry not yet committed, "cache" for a committed entry, and "pers" for a committed entry
 * that clearCache keeps. getNewCacheEntry names an entry with the "new" extension.
 * CommitCacheEntry renames it to its final extension and can then trim the directory back under
 * the size limit by deleting the oldest "cache" files and subdirectories. GetCacheEntryStatus
 * reports which of the three forms exists.
 */
package com.lanlenex.enterprise;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class CacheManager {

    /**
     * MD5 is used here only to turn request details into file names.
     */
    private static final String digestAlgorithm = "MD5";
    private static final String notDownloadedFileExtension  = "new";
    private static final String downloadedFileExtension  = "cache";
    private static final String persistentFileExtension  = "pers";

    private String directory = null;
    /**
     * Default of 1024*1024, which the constructor always replaces. It is compared against
     * getCacheSize(), the total from FileUtilities.getDirSize.
     */
    private long size = 1024 * 1024;
    
    /**
     * Gates only the automatic trimming in CommitCacheEntry; freeCache and clearCache ignore it
     * when called directly.
     */
    private boolean isClearEnabled  = true;
    

    public CacheManager(String directory, long size) {
        setDirectory(directory);
		setSize(size);
	}

	/**
	 * Hashes subAccount followed by path. Each digest byte is written with Integer.toHexString and
	 * no zero padding, so byte 0x0A adds "a" rather than "0a", and the result can be shorter than
	 * 32 characters. Returns null only if MD5 is unavailable.
	 */
	public static String getDigest(String subAccount, String path) {
        try {
        	String source = subAccount + path;
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            md.update(source.getBytes());
            byte[] messageDigest = md.digest();
            
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; ++i) {                
            	hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        	}
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    public String nameForEntry(URL url, String version, String user, boolean persistent) {
        // Joins two digests: one over host, path and user, the other over file, query, version and
        // the persistent flag. A change in any of these values therefore gives a different entry
        // name.
        String urlDigest = getDigest("", "" + url.getHost() + url.getPath() + user) + getDigest("", "" + url.getFile() + url.getQuery() + version + persistent);
        return getCacheFileName(urlDigest);
    }
    
    private String getCacheFileName(String name) {
    	return FileUtilities.setFileExtension(name, CacheManager.notDownloadedFileExtension);
    }

    private String getDataFileName(String name) {
    	return FileUtilities.setFileExtension(name, CacheManager.downloadedFileExtension);
    }

    private String getPersistentFileName(String name) {
    	return FileUtilities.setFileExtension(name, CacheManager.persistentFileExtension);
    }

    public String getNewCacheEntry(URL url, String version, String user, boolean persistent) {
        return nameForEntry(url, version, user, persistent);
    }

    /**
     * Checks for the "cache" form first, then "pers", then "new", and the first match decides. A
     * committed entry therefore reports PRESENT even if a "new" file with the same base name also
     * exists.
     */
    public CacheEntryStatus GetCacheEntryStatus(String name) {
    	CacheEntryStatus result = CacheEntryStatus.ABSENT; 
    	
        File file = new File(directory, getDataFileName(name));
        if (file.exists()){
	        result = CacheEntryStatus.PRESENT;
        } else {
        	File persistentFile = new File(directory, getPersistentFileName(name));
        	if (persistentFile.exists()){
                result = CacheEntryStatus.PRESENT;
        	} else {
        		File cacheFile = new File(directory, getCacheFileName(name));
        		if (cacheFile.exists()){
        	        result = CacheEntryStatus.INCOMPLETE;
        		} else {
        	        result = CacheEntryStatus.ABSENT;
        		}
        	}
        }
        
        return result;
    }
    
    public String CommitCacheEntry(String name, boolean persistent, boolean checkCacheSize) {

        String newCacheFileName;
        if (persistent) {
        	newCacheFileName = getPersistentFileName(name);
        } else {
        	newCacheFileName = getDataFileName(name);
        }

        // When the name already carries the target extension, there is nothing to rename.
        if (!newCacheFileName.equals(name)) {
        	File from = new File(getDirectory(), name);
            File to = new File(getDirectory(), newCacheFileName);
        	from.renameTo(to);
        }
        
        // Trimming asks only for the excess: with a 1 MB limit and 1.5 MB on disk, freeCache is
        // asked to free 0.5 MB.
        if (checkCacheSize) {
        	long cacheSize = getCacheSize(); 
            Log.i("cache size", String.valueOf(cacheSize) + "/" + String.valueOf(getSize()));
        	if (cacheSize > getSize() && isClearEnabled()) {
        		long freeSize = getCacheSize() - getSize(); 
        		freeCache(freeSize);
                Log.i("cache size", String.valueOf(getCacheSize()) + "/" + String.valueOf(getSize()));
        	}
        }
        
        return newCacheFileName;
    }

    public synchronized void deleteIncompleted() {
    	
    	File dir = new File(getDirectory());
        
        // Deletes every file whose name ends with the text "new", the extension of entries that
        // were never committed.
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(CacheManager.notDownloadedFileExtension);
            }
        });
        
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                	long size = files[i].length();
                	if (files[i].delete()) {
                		Log.i("file delete", files[i].getName() +  " " + size);
                	}
                } catch (Exception e) {
                 	e.printStackTrace();
                }
            }
        }
    }

    public synchronized void clearCache() {

    	File dir = new File(getDirectory());
        
        File[] files = dir.listFiles();
        
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                try {
                	// A subdirectory is emptied first, then deleted below like any other entry
                	// unless its name ends with "pers".
                	if(files[i].isDirectory()) {
						FileUtilities.clearDir(files[i]);
					}
                	
                	if(!files[i].getName().endsWith(persistentFileExtension)){
	                	long size = files[i].length();
	                	if (files[i].delete()) {
	                		Log.i("file delete", files[i].getName() +  " " + size);
	                	}
                	}
                } catch (Exception e) {
                 	e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Acts only while the directory is over the limit. Matching entries are sorted oldest first by
     * lastModified and deleted one at a time until more than neededSize has been freed. The newest
     * entry is never deleted, and when only one entry matches, nothing is deleted. Returns the
     * amount counted as freed.
     */
    public synchronized long freeCache(long neededSize) {
    	
    	Log.w("CACHE CLEAR", "CLEAR");
    	
    	long clearMemory= 0 ;
    	
    	long sizeAtStart = getCacheSize();
    	if (sizeAtStart > getSize()) {
            	
	        File dir = new File(getDirectory());
	        
	        // downloaded files and subdirectories only, oldest deleted first
	        File[] files = dir.listFiles(new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	                return name.endsWith(CacheManager.downloadedFileExtension) || new File(dir, name).isDirectory();
	            }
	        });
	        
	        if (files != null) {
	        	// With zero entries the loop below does not run, because files.length - 1 is -1.
	        	if(files.length != 1) {
		        
	        		Arrays.sort(files, new Comparator<File>() {
	        			@Override
	        			public int compare(File f1, File f2) {
	        				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	        			}
	        		});
	        		
		        	for (int i = 0; i < files.length - 1; i++) {
		                try {
		                	if(files[i].isDirectory()) {
		                		
		                		// The folder's size is measured before clearDir empties it.
		                		long size = FileUtilities.getDirSize(files[i].getAbsolutePath());
		                		
		                		Log.w("folder delete", files[i].getAbsolutePath() +  " " + size);
		                		
		                		FileUtilities.clearDir(files[i]);
		                		files[i].delete();
		                		clearMemory += size;
		                		
		                	} else {	                				                	
			                	long size = files[i].length();
			                	if (files[i].delete()) {
			                		clearMemory += size;
			                		Log.w("file delete", files[i].getName() +  " " + size);
			                	}
		                	}
		                } catch (Exception e) {
		                 	e.printStackTrace();
		                }
		                // Checked after each deletion, so the total freed can exceed neededSize by
		                // up to one entry's size.
		                if(clearMemory > neededSize) {
		                	break;
		                }
		        	}
	        	} else {
	        		Log.w("CACHE CLEAR", "only one file for DELETE");
	        	}
	        }
    	}
	    return clearMemory;
    }
    
    public long getCacheSize() {

    	return FileUtilities.getDirSize(getDirectory());
    }

	/**
	 * Sets path for cache directory.
	 * @param directory path to cache directory.
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	    // Creates the directory and any missing parents if it does not exist yet.
	    File file = new File(this.directory);
	    if (!file.exists()) {
	        file.mkdirs();
	    }
	}

	/**
	 * Returns path for cache directory.
	 * @return path to cache directory.
	 */
	public String getDirectory() {
		return directory;
	}

	/**
	 * Set cache size.
	 * @param size cache size.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Get cache size.
	 * @return cache size.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Returns if we using cache. 
	 * @return true if using cache, else false.
	 */
	public boolean isClearEnabled() {
		return isClearEnabled;
	}

	/**
	 * Sets isClearEnabled. 
	 * @param isClearEnabled is using cash.
	 */
	public void setClearEnabled(boolean isClearEnabled) {
		this.isClearEnabled = isClearEnabled;
	}
	
}
