/*
 * Process-wide map from drawable name to decoded bitmap, filled lazily on the first lookup of each
 * name.
 */
package com.ralrorel.ralrorel.enterprise.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Drawables looked up by name and decoded once. The bitmaps are shared by adapters and buttons,
 * so they are never recycled.
 */
public class BitmapsCache {

	private static BitmapsCache instance = null;

	/**
	 * Only getInstance is synchronized; the map itself has no locking.
	 */
	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public static synchronized BitmapsCache getInstance() {
		if (instance == null)
			instance = new BitmapsCache();
		return instance;
	}

	/**
	 * A name with no drawable of that name gets the default drawable, cached under the name.
	 */
	public Bitmap getBitmap(Context context, String resourceName, int defaultResId) {
		Bitmap bitmap = bitmaps.get(resourceName);
		if (bitmap == null) {
			// getIdentifier gives 0 for an unknown name. Such a name gets defaultResId's bitmap,
			// and later calls with that name return it without decoding again.
			int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
			bitmap = BitmapFactory.decodeResource(context.getResources(), resId != 0 ? resId : defaultResId);
			bitmaps.put(resourceName, bitmap);
		}
		return bitmap;
	}
}
