/*
 * Callbacks handed the AOSTask when something is shared or unshared.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSSharingListener extends AOSListener{
	void Shared(AOSTask task);
	void UnShared(AOSTask task);
}
