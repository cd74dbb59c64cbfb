/*
 * Single update callback, handed the AOSTask that carries the update.
 */
package com.ralrorel.ralrorel.enterprise.listeners;

import com.lanlenex.enterprise.AOSListener;
import com.lanlenex.enterprise.AOSTask;

public interface AOSUpdateListener extends AOSListener {
	void Updated(AOSTask task);
}
