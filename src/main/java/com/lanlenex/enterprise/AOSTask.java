package com.lanlenex.enterprise;

/**
 * Interface for task.
 *
 */
public interface AOSTask {
	
	/**
	 * Returns task status.
	 * @return task status as DownloadTaskStatus type.
	 */
	DownloadTaskStatus state();
	
	
	/**
	 * Returns operation type, one of AOSTaskKinds constants.
	 * @return operation type.
	 */
    String kind();
    
    /**
     * Returns object for work with requested data.  
     * @return AOSObject object for incapsulation of all working with data.
     */
    AOSObject dataObject();
    
    /**
     * Returns error when task completed.
     * @return error value.
     */
    AOSError error();

    /**
     * Returns completed progress of task.
     * @return progress value.
     */
    long progress();
    
    /**
     * Returns destination depending on operation type.
     * @return destination value.
     */
    String getDestination();
    
    /**
     * Abort current task.
     */
    void abort();
    
    /**
     * Cancellig task for later execution.
     */
    void cancel();
    
    
    /**
     * Sets sender for current task.
     * @param value new sender.
     */
    void setSender(AOSListener value);
    
    /**
     * Returns sender for current task.
     * @return sender for current task.
     */
    AOSListener getSender();

    /**
     * Aborting and starting task from begining.
     */
    void abortAndRestart();
    
    /**
     * Returns task key as string.
     * @return return key as string.
     */
    String getKey();
    
    /**
     * Sets task key as string.
     * @param key task key as string.
     */
    void setKey(String key);
    
    /**
     * Returns task which is linked for current task. 
     * @return task value.
     */
    AOSTask getLinkedTask();
    
    /**
	 * Sets tag for current task.
	 * @param tag as Object type.
	 */
    void setTag(Object tag);
    
    /**
     * Returns tag as object.
     * @return tag as Object type.
     */
    Object getTag();
    
    /**
     * Returns box name.
     * @return box name.
     */
    String getBoxName();
    
    /**
     * Sets box name.
     * @param boxName box nem.
     */
    void setBoxName(String boxName);
}
