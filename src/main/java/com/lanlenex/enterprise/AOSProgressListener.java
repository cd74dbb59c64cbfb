/*
 * Callback that receives a task each time its progress changes.
 */
package com.lanlenex.enterprise;

public interface AOSProgressListener extends AOSListener {
	void OnProgressChanged(AOSTask _task);
}
