/*
 * Lazily created process-wide instance, made on the first getInstance call.
 */
package com.ralrorel.ralrorel.enterprise.helpers;

import android.content.Context;

/**
 * Photo cache of the contact selector used for sharing. Only the singleton is in use.
 */
public class ContactPhotoCache {

	private static ContactPhotoCache instance = null;

	public static synchronized ContactPhotoCache getInstance(Context context) {
		if (instance == null)
			instance = new ContactPhotoCache();
		return instance;
	}
}
