/*
 * Reads the installed app's version code from the package manager.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

	/**
	 * The installed app's versionCode, or 0 if the package manager does not know the package.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
