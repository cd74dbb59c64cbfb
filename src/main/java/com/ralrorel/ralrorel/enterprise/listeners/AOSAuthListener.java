/*
 * Callbacks that receive the AOSTask involved when authentication fails or updates.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSAuthListener extends AOSListener{
	void authFailed(AOSTask task);
	void authUpdate(AOSTask task);
}
