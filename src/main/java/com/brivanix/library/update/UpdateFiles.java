/*
 * Supplies fixed names for an update package file and its info file.
 */
package com.brivanix.library.update;

import android.content.Context;

public class UpdateFiles {
	public static String getApkFileName(Context context) {
		return "hc_update.apk";
	}

	public static String getInfFileName(Context context) {
		return "hc_update.inf";
	}
}
