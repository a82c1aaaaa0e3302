// Stand-in for Facebook SDK 3's UiLifecycleHelper: registers the activity's session callback for the LoginButton.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Unlike the SDK's helper, it tracks no session: lifecycle calls only set or clear the static
 * callback.
 */
public class UiLifecycleHelper {
	private static volatile Session.StatusCallback currentCallback;

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/** The callback of the helper last created or resumed; null once it is destroyed. */
	public static Session.StatusCallback getCurrentCallback() {
		return currentCallback;
	}

	public void onCreate(Bundle savedInstanceState) {
		currentCallback = callback;
	}

	public void onResume() {
		currentCallback = callback;
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		if (currentCallback == callback) {
			currentCallback = null;
		}
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}
}
