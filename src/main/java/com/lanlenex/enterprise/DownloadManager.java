/*
 * Routes download tasks to one of three thread pools, each with its own bounded queue of capacity
 * 100, and keeps one shared manager in a static field. startTask picks the pool from the task's
 * class and its kind() string. releaseTask repeats the same choice to take a queued task back out,
 * and cancelImageDownload cancels everything still waiting in the file queue. getInstance(Context)
 * must run before getInstance() returns anything. clearDownloadManager shuts every pool down and
 * drops the instance, so the next getInstance(Context) builds fresh pools and queues.
 */
package com.lanlenex.enterprise;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance at a time lives in the static instance field; the Wi-Fi and roaming flags are only
 * stored and returned here, both false by default.
 */
public class DownloadManager {
	
	// shared instanse
	private static DownloadManager instance = null;
	// thread pools settings
	private int poolSize = 2;
	/**
	 * The service and important pools use core 2 and max 5 threads; the file pool is built with
	 * its own 1 and 2 instead.
	 */
	private int maxPoolSize = 5;
	// keep alive time of live threads (if threads count more then core pool)
	private long keepAliveTime = 10;
	// thread pool queue
	private int queueSize = 100;
	// thread pool, that supports connection with service
	private DownloadTaskPoolExecutor serviceThreadPool = null;
	// thread pool, that support loading files
	private DownloadTaskPoolExecutor fileThreadPool = null;
	// thread pool, that support important loading files
	private DownloadTaskPoolExecutor importantFileThreadPool = null;
	// all tasks create queue for thread pool
	private final ArrayBlockingQueue<Runnable> serviceQueue = 
			new ArrayBlockingQueue<Runnable>(queueSize);
	/**
	 * queueSize is declared above the queue fields, so it already holds 100 when they are built.
	 * Field initializers run top to bottom, and at capacity 0 ArrayBlockingQueue would throw
	 * IllegalArgumentException.
	 */
	private final ArrayBlockingQueue<Runnable> fileQueue = 
			new ArrayBlockingQueue<Runnable>(queueSize);
	private final ArrayBlockingQueue<Runnable> importantFileQueue = 
			new ArrayBlockingQueue<Runnable>(queueSize);
	private boolean useWiFiOnly = false;
	private boolean disableSyncInRoaming = false;

	/**
	 * Kept from the first getInstance(Context) call; a context passed to later calls is ignored.
	 */
	private Context context = null;

	private DownloadManager(Context _context){
		context = _context;
		Log.i("DM "+Thread.currentThread().getId(), "creatinon");
		// Each pool gets its own queue, so tasks waiting in one queue never sit in front of tasks
		// bound for another pool.
		serviceThreadPool = new DownloadTaskPoolExecutor(poolSize, maxPoolSize, 
				keepAliveTime, TimeUnit.SECONDS, serviceQueue);
		
		fileThreadPool = new DownloadTaskPoolExecutor(1, 2, 
				keepAliveTime, TimeUnit.SECONDS, fileQueue);
	
		importantFileThreadPool = new DownloadTaskPoolExecutor(poolSize, maxPoolSize, 
				keepAliveTime, TimeUnit.SECONDS, importantFileQueue);
	}
	
	// initializer
	public static DownloadManager getInstance(Context _context){
		// Only the first call, or the first after clearDownloadManager, constructs the manager and
		// its three pools.
		if(instance == null)
			instance = new DownloadManager(_context);
		return instance;
	}
		
	/**
	 * Returns null before the first getInstance(Context) call and after clearDownloadManager().
	 */
	public static DownloadManager getInstance(){
		return instance;
	}
	
	public static DownloadTask newTask(){
		return new DownloadTask();
	}
	
	/**
	 * Tasks that are neither StorageServiceFeederTask nor StorageFileFeederTask are not executed,
	 * though the active counts are still logged. kind() is compared with equals, so a null kind
	 * throws.
	 */
	public void startTask(DownloadTask _task) throws Exception{
		Log.i("DM "+Thread.currentThread().getId(), "run");
		if(_task instanceof StorageServiceFeederTask){
			Log.w("startTask serviceThreadPool", _task.getUri().toString());
			serviceThreadPool.execute(_task);
		}
		else if(_task instanceof StorageFileFeederTask){
			// For example, a StorageFileFeederTask of kind backupfile goes to the important pool,
			// putfile goes to the service pool, and any other kind goes to the file pool.
			if(_task.kind().equals("downloadfile")){
				Log.w("startTask importantFileThreadPool", _task.getUri().toString());
				importantFileThreadPool.execute(_task);
			}
			else if(_task.kind().equals("backupfile")){
				Log.w("startTask importantFileThreadPool", _task.getUri().toString());
				importantFileThreadPool.execute(_task);
			}
			else if(_task.kind().equals("putfile")){
				// putfile work shares the service pool with StorageServiceFeederTask work.
				Log.w("startTask importantFileThreadPool", _task.getUri().toString());
				serviceThreadPool.execute(_task);
			}
			else {
				Log.w("startTask fileThreadPool", _task.getUri().toString());
				fileThreadPool.execute(_task);
			}
		}
		Log.d("serviceThreadPool", String.valueOf(serviceThreadPool.getActiveCount()));
		Log.d("fileThreadPool", String.valueOf(fileThreadPool.getActiveCount()));
		Log.d("importantFileThreadPool", String.valueOf(importantFileThreadPool.getActiveCount()));
	}
	
	/**
	 * Removes a queued task from the pool that startTask gave it to.
	 */
	public void releaseTask(DownloadTask _task){
		// Must follow startTask's routing exactly, because remove() searches only the one pool
		// chosen here.
		if(_task instanceof StorageServiceFeederTask){
			serviceThreadPool.remove(_task);
		}
		else if(_task instanceof StorageFileFeederTask){
			if(_task.kind().equals("downloadfile") || _task.kind().equals("backupfile"))
				importantFileThreadPool.remove(_task);
			else if(_task.kind().equals("putfile"))
				serviceThreadPool.remove(_task);
			else
				fileThreadPool.remove(_task);
		}		
	}
	
	public void setUseWiFiOnly(boolean _useWiFiOnly) {
		useWiFiOnly = _useWiFiOnly;
	}

	public boolean isUseWiFiOnly() {
		return useWiFiOnly;
	}
	
	public void setDisableSyncInRoaming(boolean _disableSyncInRoaming) {
		disableSyncInRoaming = _disableSyncInRoaming;
	}

	public boolean isDisableSyncInRoaming() {
		return disableSyncInRoaming;
	}	

	public Context getApplicationContext(){
		return context;
	}
	
	/**
	 * Only tasks still waiting in the file pool's queue are cancelled and dequeued. Each entry is
	 * cast to DownloadTask, so that queue must hold only DownloadTask objects.
	 */
	public void cancelImageDownload(){
		// ArrayBlockingQueue's iterator is weakly consistent, so removing entries inside this loop
		// does not throw ConcurrentModificationException.
		for(Runnable task: fileQueue){
			((DownloadTask) task).cancel();
			fileThreadPool.remove(task);
		}
	}

	public void clearDownloadManager(){
		serviceThreadPool.shutdown();
		fileThreadPool.shutdown();
		importantFileThreadPool.shutdown();
		// Cleared after the shutdowns, so getInstance() now returns null until
		// getInstance(Context) builds a new manager.
		instance = null;
	}
}
