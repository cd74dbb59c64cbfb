package com.ralrorel.ralrorel.enterprise.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels as read by the last reviewScreenProperties call, so callers re-read it
 * after a rotation.
 */
public class DeviceInfoHelper {

	/**
	 * Both stay 0 until reviewScreenProperties is first called.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	public static void reviewScreenProperties(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * True when the physical screen diagonal is at least minDiagonal inches.
	 */
	public static boolean isTablet(Context context, double minDiagonal) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		// Example: 1280x800 pixels at 160 dpi both ways is 8 by 5 inches, a diagonal of about 9.4,
		// so a minDiagonal of 7 counts it as a tablet.
		return Math.sqrt(width * width + height * height) >= minDiagonal;
	}
}
