/*
 * Callbacks handed the AOSTask after a folder is created or deleted.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSNewFolderListener extends AOSListener
{
	void Created(AOSTask task);
	void Deleted(AOSTask task);
}
