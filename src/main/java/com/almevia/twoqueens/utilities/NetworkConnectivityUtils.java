/*
 * Tells whether the device is online by asking ConnectivityManager for the active network and
 * whether it is connected.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivityUtils {

	private NetworkConnectivityUtils() {
	}

	/**
	 * True when the active network is connected. No active network counts as offline.
	 */
	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Connected means the link is up; it does not show that the server or the wider internet
		// can be reached.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
