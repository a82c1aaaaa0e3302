/*
 * Scales a dp length by densityDpi over the 160-dpi baseline, DENSITY_DEFAULT.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenManagerUtils {

	private ScreenManagerUtils() {
	}

	/**
	 * Converts dp to pixels for the device's density, e.g. 100 dp is 200 px on an xhdpi screen.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The float cast keeps fractional ratios: 240 dpi gives 1.5, not 1.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
}
