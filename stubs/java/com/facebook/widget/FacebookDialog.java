// Stand-in for Facebook SDK 3's FacebookDialog: only its result callback types.
package com.facebook.widget;

import android.os.Bundle;

/**
 * The SDK's dialog builders are absent.
 */
public class FacebookDialog {
	private FacebookDialog() {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}
}
