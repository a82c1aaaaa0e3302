/*
 * Reads this app's versionCode from the package manager and turns the checked lookup failure into
 * an unchecked exception, so callers need no try block.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerUtils {

	private PackageManagerUtils() {
	}

	/**
	 * The versionCode of this app's own package.
	 */
	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) {
		try {
			// Flags 0 ask for the basic package info, which already holds versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this cannot happen.
			throw new RuntimeException("Could not get package info: " + e);
		}
	}
}
