/*
 * Reports whether the device has an active Wi-Fi or mobile network. It records which one in a
 * static string shared by all instances, which getConnectionType returns afterwards.
 */
package com.quarinia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelper {

	private Context context;

	/**
	 * Empty until isConnected sees an active network; then it holds "wifi", "mobile" or null.
	 */
	static String connectionType = "";
	
	public NetworkHelper(Context context) {

		this.context = context;
	}

	public static String getConnectionType(){
		return connectionType;
	}
	
	public final boolean isConnected() {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				// Only Wi-Fi and mobile count as connected; any other active network type sets
				// null and returns false.
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					connectionType = "wifi";
					return true;
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) { 
					connectionType = "mobile";
					return true;
				}
				connectionType = null;
				return false;
			}
		}
		// With no ConnectivityManager or no active network, it returns false and leaves
		// connectionType unchanged.
		return false;
	}

}
