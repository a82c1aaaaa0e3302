/*
 * Checks where LoadingActivity sends the user: each test builds it, asserts that it finished, and
 * reads the next started intent. With no saved session it opens the login screen, and with no
 * active network it shows a toast and starts nothing. After a sign-in it opens MainActivity, which
 * also finishes and hands on to the Dashboard.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the start screen routes to login, to the main screen, or closes without a network. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void freshInstallOpensTheLoginScreen() {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(loading.isFinishing());
		LoginManagerActivity login = launchNext(LoginManagerActivity.class);
		assertTrue(login.findViewById(R.id.activity_loginmanager_loginManagerContainer).isShown());
	}

	@Test
	public void withoutNetworkItToastsClosesAndOpensNothing() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection at start.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(loading.isFinishing());
		assertEquals(app().getString(R.string.network_connection_problem), lastToast());
		assertNull(nextStarted());
	}

	@Test
	public void signedInUserGoesToMainThenDashboard() {
		signIn("amelia@example.com", "amelia-pass1");
		// Takes the Dashboard that the sign-in started off the queue, so the launchNext below
		// reads only what the new LoadingActivity starts.
		launchNext(DashboardActivity.class);
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertTrue(loading.isFinishing());
		MainActivity main = launchNext(MainActivity.class);
		assertTrue(main.isFinishing());
		launchNext(DashboardActivity.class);
	}
}
