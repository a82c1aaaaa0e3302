/*
 * Runs the app as a command rather than a check. It starts LoadingActivity, then up to ten times
 * launches the next started intent and prints each screen's class, whether it is finishing, and
 * the texts it shows. When the email property is set and the login screen is current, it types the
 * credentials, taps Sign in and prints the screen again before moving on.
 */
package com.almevia.twoqueens;

import android.app.Activity;
import android.content.Intent;

import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): plays Android's part only. It starts LoadingActivity, follows
 * the screens the app opens and prints each screen's class and the texts it shows. With
 * -Demail=.. -Dpassword=.. it types them on the login screen and taps Sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		print(screen);
		// Ten steps bound the walk so screens that keep opening one another cannot loop forever.
		// The walk stops early when no intent is pending.
		for (int i = 0; i < 10; i++) {
			if (screen instanceof LoginManagerActivity && System.getProperty("email") != null) {
				type(screen, R.id.activity_loginmanager_edtEmail, System.getProperty("email"));
				// A missing password property becomes an empty string.
				type(screen, R.id.activity_loginmanager_edtPassword, System.getProperty("password", ""));
				click(screen, R.id.activity_loginmanager_btnSignIn);
				settle();
				print(screen);
			}
			Intent next = nextStarted();
			if (next == null) {
				break;
			}
			screen = launch(next);
			settle();
			print(screen);
		}
	}

	/**
	 * Counts the toasts already printed and is shared by every print call, so each print shows
	 * only a toast newer than the last one seen.
	 */
	private static int toastsShown;

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (closed)" : ""));
		for (String text : textsOf(screen.getWindow().getDecorView())) {
			// Newlines are flattened so each text prints on one indented line.
			System.out.println("   " + text.replace('\n', ' '));
		}
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("   toast: " + lastToast());
		}
	}
}
