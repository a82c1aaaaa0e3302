// Stand-in for Facebook SDK 3's AppEventsLogger: app activation logging does nothing here.
package com.facebook;

import android.content.Context;

public final class AppEventsLogger {
	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
