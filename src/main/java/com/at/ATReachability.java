/*
 * Maps the connectivity service's active network to one of three states: no connected network,
 * Wi-Fi, or any other connected type, which counts as mobile.
 */
package com.at;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be reached, and over Wi-Fi or another network.
 */
public class ATReachability {

	public enum NetworkStatus { NotReachable, ReachableViaWiFi, ReachableViaWWAN }

	private final ConnectivityManager connectivityManager;

	public ATReachability(Context context) {
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public NetworkStatus currentReachabilityStatus() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null active network means there is none; a network that exists but is not yet
		// connected also counts as unreachable.
		if (info == null || !info.isConnected())
			return NetworkStatus.NotReachable;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkStatus.ReachableViaWiFi;
		return NetworkStatus.ReachableViaWWAN;
	}
}
