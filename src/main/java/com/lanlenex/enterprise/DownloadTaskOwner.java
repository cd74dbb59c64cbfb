/*
 * Declares status and progress callbacks for a task's owner, which also supplies an Android
 * Handler.
 */
package com.lanlenex.enterprise;

import android.os.Handler;

public interface DownloadTaskOwner {
	
	public Handler getHandler();
	
	public void OnStatusChanged(DownloadTask task);
	
	public void OnProgressChanged(DownloadTask task);
}
