package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The device's network and storage state. init is called where the cache service starts, before
 * any other method.
 */
public final class ConnectivityUtil {

	static Context appContext;

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** True while external storage is mounted writable. */
	public static boolean canUseStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True while a network is connected. */
	public static boolean isAvailable() {
		NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean canDownload() {
		return isAvailable() && canUseStorage();
	}
}
