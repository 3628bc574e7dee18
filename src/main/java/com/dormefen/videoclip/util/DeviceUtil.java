/*
 * Builds the device descriptor string that requests carry.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtil {

	/**
	 * The device descriptor sent as the client_info form field:
	 * "android|&lt;model&gt;|&lt;SDK level&gt;|&lt;app versionName&gt;" (the versionName is empty if the
	 * package is unknown). Every caller passes false for the flag; the descriptor does not depend
	 * on it.
	 */
	public static String getClientInfo(Context context, boolean flag) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		// A null versionName becomes empty, so on an SDK 26 device the string ends with "|26|".
		return "android|" + Build.MODEL + "|" + Build.VERSION.SDK_INT + "|" + (versionName == null ? "" : versionName);
	}
}
