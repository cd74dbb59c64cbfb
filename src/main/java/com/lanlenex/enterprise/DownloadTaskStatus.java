/*
 * Enumerates six states a download task can be in, from NEW to INVALID.
 */
package com.lanlenex.enterprise;

public enum DownloadTaskStatus {
	
	NEW,
	QUEUED,
	IN_PROGRESS,
	COMPLITED,
	FAILURE,
	INVALID;
}
