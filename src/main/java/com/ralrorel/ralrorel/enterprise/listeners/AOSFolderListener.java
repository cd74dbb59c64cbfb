/*
 * Folder callbacks, each handed its AOSTask: folder and search updates, file and image downloads,
 * and obtained links.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSFolderListener extends AOSListener
{
	void FolderUpdated(AOSTask task);

	void FileDownloaded(AOSTask task);

	void ImageDownloaded(AOSTask task);

	void SearchUpdated(AOSTask task);

	void LinksObtained(AOSTask task);
}
