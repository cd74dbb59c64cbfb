/*
 * Callbacks handed an AOSTask when storage or account data has been updated.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSStorageListener extends AOSListener
{
	void StorageUpdated(AOSTask item);
	void AccountDataUpdated(AOSTask item);
}
