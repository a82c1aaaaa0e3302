/*
 * Reads the SIM's line-1 number through TelephonyManager and turns null or empty into "" with
 * StringUtils.getSafeString.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * The SIM's phone number, or "" when the SIM does not store it or the app may not read it.
	 */
	public static String getPhoneNumber(Context context) {
		String phoneNumber = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return StringUtils.getSafeString(phoneNumber, "");
	}
}
