/*
 * Declares getters from which a download task's owner, status, address, progress and destination
 * can be read.
 */
package com.lanlenex.enterprise;

import java.net.URI;

public interface DownloadTaskInfo {

	public DownloadTaskOwner getOwner();
	
	public DownloadTaskStatus getStatus();

	public URI getUri();
	
	public String getData();
	
	public long getBytesDownloaded();
	
	public String getDestination();
}
