/*
 * Answers yes/no questions about the device's network from the Context's system services: whether
 * the Wi-Fi radio is on, whether the device is roaming or online, and whether the active link is
 * Wi-Fi or UMTS mobile. Each query fetches its service again on every call. A null service or null
 * active network info yields false, so callers never have to handle null.
 */
package com.lanlenex.enterprise;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtilities {

	private Context context;

	public NetworkUtilities(Context _context) {
		context = _context;
	}
	
	private WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	private ConnectivityManager getConnectivityManager()  {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = getConnectivityManager();
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}
	
	
	public boolean isWifiEnabled() {
		WifiManager wfm = getWifiManager();
		return wfm != null ? wfm.isWifiEnabled() : false;
	}
	
	public boolean isRoaming() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null ? info.isRoaming() : false;
	}
	
	public boolean isOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null ? info.isConnectedOrConnecting() : false;
	}
	
	public boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// The type name must equal "WIFI" exactly. A connecting link counts the same as a
		// connected one, as in isOnline.
		return info != null && info.isConnectedOrConnecting() && info.getTypeName().equals("WIFI"); 
	}
	
	public boolean is3gConnected() {
		boolean res = false;
		NetworkInfo info = getActiveNetworkInfo();
		// Both "MOBILE" and "mobile" are accepted as the type name, and only then is the telephony
		// network type read. Only NETWORK_TYPE_UMTS gives true, so an active mobile link of any
		// other type returns false.
		if (info != null && info.isConnectedOrConnecting() && (info.getTypeName().equals("MOBILE") || info.getTypeName().equals("mobile"))) {
			TelephonyManager tm = getTelephonyManager();
			res = tm != null && tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS;
		}
		return res;
	}



}
