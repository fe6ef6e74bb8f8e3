/*
 * Checks whether the device has a connected active network, and uses that check to decide whether
 * downloading may start.
 */
package com.renvafen.umtafsir2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache. AudioCacheService sets the context in onCreate.
 */
final class ConnectivityUtils {

	static Context context;

	private ConnectivityUtils() {
	}

	static boolean isOnline() {
		// The static context must be set before either method runs, or this line throws
		// NullPointerException.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	static boolean isDownloadAllowed() {
		return isOnline();
	}
}
