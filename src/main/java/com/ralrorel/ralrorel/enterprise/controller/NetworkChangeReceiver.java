/*
 * Turns connectivity broadcasts into model calls. Each broadcast reads the no-connectivity extra
 * and the active network, logs a summary, and then calls onNetworkDisconnected when there is no
 * connectivity or no active network. Otherwise it calls onNetworkConnected, after first calling
 * onNetworkDisconnected if the network type name changed since the last broadcast. The two static
 * fields carry that history across onReceive calls, even on different receiver instances.
 */
package com.ralrorel.ralrorel.enterprise.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	private static final String TAG = "NetworkChangeReceiver";

	/**
	 * The flag from the previous broadcast. It is used only to add a Connected/Disconnected line
	 * to the log when the flag flips.
	 */
	private static boolean no_connectivity_old = false;

	/**
	 * Starts empty, so the first connected broadcast always differs and produces a disconnect
	 * followed by a connect.
	 */
	private static String previousNetworkType = "";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		try
		{
			AOSModel model = AOSModel.getInstance();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			boolean no_connectivity = false;

			// If the extra is absent, no_connectivity stays false and the active network alone
			// decides.
			if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
			{
				Bundle _bundle = intent.getExtras();
				if (_bundle != null && _bundle.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
				{
					no_connectivity = _bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
				}
			}

			StringBuilder networkInfo = new StringBuilder();
			networkInfo.append("Active Network Type : ");
			if (activeNetInfo != null)
				networkInfo.append(activeNetInfo.getTypeName());
			else
				networkInfo.append("NULL");
			networkInfo.append("\nMobile Network Type : ");
			if (mobNetInfo != null)
				networkInfo.append(mobNetInfo.getTypeName());
			else
				networkInfo.append("NULL");
			networkInfo.append("\nno_connectivity : ");
			networkInfo.append(no_connectivity);

			// The state line is logged only on a change. A repeat of the same flag logs the types
			// alone.
			if (no_connectivity != no_connectivity_old)
			{
				networkInfo.append("\nstate : ");
				if (no_connectivity)
				{
					networkInfo.append("Disconnected");
				}
				else
				{
					networkInfo.append("Connected");
				}
			}
			no_connectivity_old = no_connectivity;

			Log.w(TAG, networkInfo.toString());
			if (no_connectivity || activeNetInfo == null) // activeNetInfo is not used in this case
			{
				model.onNetworkDisconnected();
			}
			else
			{
				// Example: previous "WIFI" and now "MOBILE" gives onNetworkDisconnected then
				// onNetworkConnected, so the model sees a switch as a drop and a reconnect.
				// Previous "WIFI" and now "WIFI" gives only onNetworkConnected.
				if (!previousNetworkType.equals(activeNetInfo.getTypeName()))
				{
					model.onNetworkDisconnected();
				}

				model.onNetworkConnected();
			}
			previousNetworkType = activeNetInfo.getTypeName();
		}
		catch (Exception _ex)
		{
		}

	}

}
