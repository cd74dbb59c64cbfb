package com.lanlenex.enterprise;

/**
 * Interface for task listeners.
 *
 */
public interface AOSTaskListener extends AOSListener {
	
	/**
	 * Informs about completing task.
	 * @param task completed task.
	 */
    void taskCompleted(AOSTask task);

}
