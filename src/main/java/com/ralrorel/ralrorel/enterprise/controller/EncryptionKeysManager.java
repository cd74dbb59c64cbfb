package com.ralrorel.ralrorel.enterprise.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores encryption keys for encrypted boxes which were selected during
 * application sessions.
 */
public class EncryptionKeysManager {

	/**
	 * Maps a box name to its key and lives only in memory. Each name holds one key, and a later
	 * setKey replaces the earlier one.
	 */
	private Map<String, String> keys;

	public EncryptionKeysManager(){
		keys = new HashMap<String, String>();
	}
	
	/**
	 * Returns true if safe knows about encryption key for this box.
	 * @param boxName a name of the box to be checked.
	 * @return true if box is encrypted, false otherwise.
	 */
	public boolean isEncryptedBox(String boxName){
		// Only checks that a key was stored, so a key stored as null still counts.
		return keys.containsKey(boxName);
	}

	/**
	 * Saves an encryption key for a box.
	 * 
	 * @param boxName a name of the box.
	 * @param encKey an encryption key.
	 */
	public void setKey(String boxName, String encKey){
		keys.put(boxName, encKey);
	}
	
	/**
	 * Clears an encryption key for a specified box.
	 * @param boxName a name of the box.
	 */
	public void resetKey(String boxName){
		keys.remove(boxName);
	}
	
	/**
	 * Returns an encryption key for a specified box.
	 * @param boxName a name of the box.
	 * @return an encryption key.
	 */
	public String getKey(String boxName){
		// Returns null both for unknown boxes and for keys stored as null.
		return keys.get(boxName);
	}
	
	/**
	 * Clears keys for all boxes.
	 */
	public void resetAll(){
		keys.clear();
	}
}
