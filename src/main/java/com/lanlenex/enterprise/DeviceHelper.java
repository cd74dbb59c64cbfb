package com.lanlenex.enterprise;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Device checks that need a Context: screen size, connection type and camera.
 */
public class DeviceHelper {

	/**
	 * Tablet threshold measured in landscape: long side at least 1024, short side at least 600.
	 */
	private static final int MINWIDTH = 1024; 
	private static final int MINHEIGHT = 600;
	
	private Context context;
	
	/**
	 * Create DeviceHelper class using context. 
	 * @param _context context.
	 */
	public DeviceHelper(Context _context) {
		this.context = _context;
	}
	

	/**
	 * Return values from default display.
	 * @return values from default display.
	 */
	public Display mainScreenResolution(){
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		return wm != null ? wm.getDefaultDisplay() : null;
	}


	/**
	 * Check working device.
	 * @return true if working device is tablet else false.
	 */
	public boolean isTablet() {
		boolean result = true;
		Display display = mainScreenResolution();
		if (display != null) {
			int orientation = display.getOrientation();
			// In 90 or 270 rotation the width is the long side; otherwise the height is, so the
			// test holds in both orientations.
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				if (display.getHeight() < MINHEIGHT || display.getWidth() < MINWIDTH) {
					result = false;
				}
			} else {
				if (display.getHeight() < MINWIDTH || display.getWidth() < MINHEIGHT) {
					result = false;
				}
			}
		} else {
			// With no window manager, the device counts as not a tablet.
			result = false;
		}
		return result;
	}

	
	/**
	 * Return current connection type available.
	 * @return current connection type available. 
	 */
	public ConnectionType currentConnectionType() {
		NetworkUtilities network = new NetworkUtilities(this.context);
		if(network != null) {
			
			// WiFi is checked first, so it wins when cellular is also online.
			if (network.isWifiConnected()) {
				return ConnectionType.WIFI;
			}
			
			if (network.isOnline()) {
				return (network.is3gConnected() ? ConnectionType.TYPE_3G : ConnectionType.CELL);
			}
		}
		return ConnectionType.NONE;
	}

	
	/**
	 * Returns if device has camera. 
	 * @return true if device has camera, otherwise false.
	 */
	public boolean hasCamera() {
		PackageManager pm = this.context.getPackageManager();
		return pm != null ? pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) : false;
	}
}
