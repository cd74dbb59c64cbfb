package com.lanlenex.enterprise;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manager class is used for performing operations with user's backup
 * archive. It provides API for whole user inderface: login, displaying
 * directory structure, uploading, downloading and etc.
 */
public class AOSManager implements AOSTaskListener {

    public static final String TAG = "AOSManager";

    // serviceFeeder is used for interacting with service
    private StorageServiceFeeder serviceFeeder = null;

    // fileFeeder is used for interacting with filesystem
    private StorageFileFeeder fileFeeder = null;

    // task listener
    private AOSTaskListener taskListener = null;

    // running tasks
    private Vector<AOSTask> tasks = new Vector<AOSTask>();
      
    private AOSSubAccount currentSubAccount;
    
    /**
     * DownloadManager is set up with the context first, because setUseWiFiOnly and
     * setDisableSyncInRoaming later call getInstance() without one. Both feeders report completion
     * to this manager, which forwards it to taskListener.
     */
    public AOSManager(Context _context, long _cacheSize) {
    	DownloadManager.getInstance(_context);

        serviceFeeder = new StorageServiceFeeder(); 
        serviceFeeder.setTaskListener(this);
	   		 		
	 		 fileFeeder = new StorageFileFeeder(_context, _cacheSize);	 				    
	 		 fileFeeder.setTaskListener(this);
    }    
             
    /**
     * Perform login operation with Ralrorel service
     * @param _login username
     * @param _password password
     * @return login task
     */
    public AOSTask Login(String _login, String _password) {    	
    	// Every task-starting method follows this order: the feeder builds the task, and addTask
    	// records it so abortAllTasks can reach it. taskCompleted removes it again.
    	AOSTask task = serviceFeeder.Login(_login, _password);    	
    	addTask(task);
    	return task;
    }
    
    public AOSTask autoLogin()
    {
    	AOSTask task = serviceFeeder.autoLogin();    	
    	addTask(task);
    	return task;
    }

    /**
     * Perform logout
     * @return logout task
     */
    public AOSTask Logout() {
    	AOSTask task = serviceFeeder.Logout();    	
    	addTask(task);
    	return task;
    }
    
    /**
     * Retreive account data for user
     * @return
     */
    public AOSTask AccountData() {
    	AOSTask task = serviceFeeder.accountData();    	
    	addTask(task);
    	return task;
    }

    /**
     * Retrieve top directory listing  (boxes list)
     * @param _refresh force list refresh
     * @return
     */
    public AOSTask BoxList(String subAccount, boolean _refresh) {
    	AOSTask task = serviceFeeder.BoxList(subAccount, _refresh);    	
    	addTask(task);
    	return task;
    }
    
    public String getCurrentSubAccountName() {
    	// Returns null until setCurrentSubAccount has been called with a non-null value.
    	return getCurrentSubAccount() != null ? getCurrentSubAccount().getName() : null;
    }

    /**
     * Retrieve sub directories listing
     * @param _box box
     * @param _path path
     * @param _refresh force list refresh
     * @return
     */
    public AOSTask FolderList(String subAccount, String _box, String _path, String encKey, boolean _refresh, long startRow, long rowsCount) {
          // The box name is put on the task before it is registered, and completion is reported
          // with that same task object.
          AOSTask task = serviceFeeder.FolderList(subAccount, _box, _path, encKey, _refresh, startRow, rowsCount);
          task.setBoxName(_box);
    	  addTask(task);
    	  return task;
    	}

	public void setCurrentSubAccount(AOSSubAccount subAccount) {
		this.currentSubAccount = subAccount;
	}
	
	public AOSSubAccount getCurrentSubAccount() {
		return this.currentSubAccount;
	}
   
    /**
     * Retrieve file/folder details
     * @param _box
     * @param _path
     * @return
     */
    public AOSTask FileProperties(String subAccount, String _box, String _path, String encKey) {
      AOSTask task = serviceFeeder.FileProperties(subAccount, _box, _path, encKey);
      task.setBoxName(_box);
      addTask(task);
      return task;
    }
    
    /**
     * Download file from Ralrorel server
     * @param _box
     * @param _path
     * @param _version
     * @param _uri
     * @param _listener
     * @return 
     */
	public AOSTask DownloadFile(String subAccount, String _box, String _path, String _version, String _uri, long _size, String encKey, AOSProgressListener _listener) {
		Log.i(TAG, String.format("DownloadFile(%s, %s, %s, %s)", _box, _path, _version, _uri));
		
		
		AOSTask task = fileFeeder.DownloadFile(subAccount, _box, _path, _version, _uri, _size, encKey, _listener);
		task.setBoxName(_box);
		
		addTask(task);
		return task;
	}
	
	/**
	 * Returns the running download whose tag equals the given holder, or null for a null holder or
	 * no match. It iterates under the manager lock that addTask and removeTask also take, so the
	 * list cannot change during the loop.
	 */
	public AOSTask getActiveDownloadingTaskForFile(FileFeederTaskHolder taskHolderTag)
	{
	  if(taskHolderTag == null)
	    return null;
	
		synchronized(this) {
		  for(AOSTask task:tasks) {
		    
		    // A task matches only if all of these hold: its kind is "downloadfile", it is a
		    // StorageFileFeederTask, and its tag is a FileFeederTaskHolder equal to the argument.
		    if(task.kind().equals("downloadfile")
		        && task instanceof StorageFileFeederTask
		        && task.getTag() != null
		        && task.getTag() instanceof FileFeederTaskHolder
		        && taskHolderTag.equals(task.getTag())) {
		      return task;
		    }	    
      }
		  
		  return null;
		}
	}
	
	public String getFileFromCache(String subAccount, String _box, String _path, String _version, String _uri, long _size, String encKey) {
		return fileFeeder.getFileFromCache(subAccount, _box, _path, _version, _uri, _size, encKey);
	}
	
	public AOSTask DownloadImage(String subAccount, String _box, String _path, int _width, int _height, String _scale, String _version, boolean _cache, boolean _enlarge, String encKey) {
		AOSTask task = fileFeeder.DownloadImage(subAccount, _box, _path, _width, _height, _scale, _version, _cache, _enlarge, encKey);
		task.setBoxName(_box);
		addTask(task);
		return task;
	}

    public String getFileFromCache(String subAccount, String _box, String _path, int _width, int _height, String _scale, String _version, boolean _cache, boolean _enlarge, String encKey) {
        return fileFeeder.getFileFromCache(subAccount, _box, _path, _width, _height, _scale, _version, _cache, _enlarge, encKey);
    }

	/**
	 * This API is for verifying for file changes in archives.
	 * @param dataJSON "data":"[{ box:\"Personal\", \"hid\": 93, \"hname\":\"Folder\"},{ ... }]"
	 * @return
	 */
	public AOSTask CheckUpdates(String dataJSON) {
    AOSTask task = serviceFeeder.CheckUpdates(dataJSON);
    addTask(task);
    return task;
  }

	/**
	* This API is for search files in backed up data.
	* @param _box box
	* @param _path path
	* @param _pattern search pattern
	* @return
	*/
	public AOSTask Search(String subAccount, String _box, String _path, String _pattern) {
    AOSTask task = serviceFeeder.Search(subAccount, _box, _path, _pattern);
    task.setBoxName(_box);
    addTask(task);
    return task;
  }
    
	/**
	 * Callback from task manager on operation complition
	 */
	@Override
	public void taskCompleted(final AOSTask _task) {
	
		Log.i(TAG, String.format("task completed kind is %s", _task.kind()));
		
		//is there linked task
		if (_task.getLinkedTask() != null) {
			Log.i(TAG, "linked task detected " + _task.getLinkedTask().kind());
			// A linked task is only recorded here, not started. It joins the list before its
			// predecessor is removed.
			addTask(_task.getLinkedTask());			
		}
		
		// remove task from tasks list	
		removeTask(_task);
				
		enumerateTasks();
						
		if (taskListener != null) {
		  taskListener.taskCompleted(_task);
		}
		else
		{
		  Log.i(TAG, "no task listener");
		}
		
		// Every completed task is treated as a DownloadTask, the same way addTask treats it.
		DownloadTask aTask = (DownloadTask)_task;
		String sufixuri = aTask.getUri().toString();
		// Keeps the URI text after the last ApiHelper.sufix. If the suffix is absent, lastIndexOf
		// gives -1 and the substring starts at sufix.length() - 1.
		int indexsufixuri = sufixuri.lastIndexOf(ApiHelper.sufix);
		sufixuri = sufixuri.substring(indexsufixuri + ApiHelper.sufix.length(), sufixuri.length());
		
		long ctime = System.currentTimeMillis();
		
		// A task with no recorded start gets the completion time as both its start and its
		// response time. Its server and completion intervals then log as 0 instead of being
		// measured from 0.
		if(aTask.timeStartTask == 0)
		{
			aTask.timeStartTask = ctime;
			aTask.timeServerResponse = ctime;
		}
		
		StringBuilder buf = new StringBuilder(); 
	     
		
		// Fields are total, method/kind, queue wait, server wait, completion, URI tail, then the
		// raw times. Example: created 1000, started 1200, response 1500, done 1600 gives "600
		// GET/kind 200 300 100".
		buf.append(ctime - aTask.timeStartCreationTask).append(" ")
		   .append(aTask.getHttpMethod()).append("/").append(aTask.kind()).append(" ")
		   .append(aTask.timeStartTask - aTask.timeStartCreationTask).append(" ")  // time to take task by thread          
		   .append(aTask.timeServerResponse - aTask.timeStartTask).append(" ")     // time to get http response from server
		   .append(ctime - aTask.timeServerResponse).append("  -   ")              // time to get result of complition
		   .append(sufixuri).append("      |    |     |    |")                     // uri part after the suffix
		   .append(aTask.timeStartCreationTask).append("|")
		   .append(aTask.timeStartTask).append("|")
		   .append(aTask.timeServerResponse).append("|")
		   .append(ctime);
		
		Log.d("TASKLOG", buf.toString());
		      

	}
	
	public void abortAllTasks() {
		
		Log.i(TAG, "abortAllTasks()");
	  	// Aborting holds the lock, so the list cannot change meanwhile. Aborted tasks stay listed
	  	// until their own completion callback removes them.
	  	synchronized (this) {
	    	 for(AOSTask task:tasks) {	    		     		     
	    		  Log.i(TAG, "httpC ABORT  " + task.kind() + " " + task.state());
	    		  task.abort();
            }   		
	    	   		
        }
	}
	
	private void enumerateTasks() {
		Log.i(TAG, "enumerateTasks()");
	  	synchronized (this) {
	    	 for(AOSTask task:tasks) {	    		     		     
	    		  Log.i(TAG, task.kind() + " " + task.state());
            }   		
	    	   		
        }
	}
	
	/**
	 * add task to queue
	 * @param _task
	 * @return
	 */
	private boolean addTask(final AOSTask _task) {
	  	// The creation time is stamped when the manager registers the task, not when the feeder
	  	// built it.
	  	synchronized (this) {
	    	boolean result = tasks.add(_task);
             
	     ((DownloadTask)_task).timeStartCreationTask = System.currentTimeMillis();
	     
	    	return 	result;
    	}
	}
	
	/**
	 * remove task from queue
	 * @param _task
	 * @return
	 */
	private boolean removeTask(final AOSTask _task) { 
	  	synchronized (this) {
	    	// Removal matches by equals. Returns false if the task was never recorded, for example
	    	// one from GetPush.
	    	return tasks.remove(_task);
        }
	}
    
	/**
	 * sets task listener
	 * @param taskListener the taskListener to set
	 */
	public void setTaskListener(AOSTaskListener taskListener) {
	  this.taskListener = taskListener;
	}

	/**
	 * returns task listener
	 * @return the taskListener
	 */
	public AOSTaskListener getTaskListener() {
	  return taskListener;
	}

	/**
	 * Enable wifi only download
	 * @param _flag
	 */
	public void setUseWiFiOnly(boolean _flag) {	
	  // Relies on the DownloadManager instance created with a context in the constructor.
	  DownloadManager.getInstance().setUseWiFiOnly(_flag);
	}
	
    public void setDisableSyncInRoaming(boolean _flag) {   
		DownloadManager.getInstance().setDisableSyncInRoaming(_flag);
    }

    public void setCacheSize(long _size) {
        fileFeeder.setCacheSize(_size);
    }

    public void clearCache() {
        fileFeeder.clearCache();
    }

    public String getCachePath() {
        return fileFeeder.getCachePath();
    }
    
    public void clearManager()
    {
    	serviceFeeder.clearDownloadManager();
    }
    
    
    public void cancelImageDownload()
	 {
		 fileFeeder.cancelImageDownload();
	 }
	 
	 public boolean isClearEnabled()
	 {
		 return fileFeeder.isClearEnabled();
	 }
	 
	 public void setClearEnabled(boolean isClearEnabled)
	 {
		 fileFeeder.setClearEnabled(isClearEnabled);
	 }


    /**
     * This task is not passed to addTask, so abortAllTasks never aborts it and enumerateTasks
     * never lists it.
     */
    public AOSTask GetPush() {
        return serviceFeeder.GetPush();
    }
    
    public boolean isInternalStorage() {
      return fileFeeder.isInternalStorage();
    }
    
    /**
     * The old connection pool is closed and shut down before getHttpClientInstance(true) is
     * requested.
     */
    public void shutdownConnections() {
      DefaultHttpClient defaultClient = DownloadTask.getHttpClientInstance(false);
      if(defaultClient != null) {
        ClientConnectionManager cm = defaultClient.getConnectionManager();
        if(cm != null) {
          cm.closeExpiredConnections();
          cm.shutdown(); // close old connections
        }
      }
      
      defaultClient = DownloadTask.getHttpClientInstance(true); 
    }


}
