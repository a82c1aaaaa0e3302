/*
 * Walks the login screen through email sign-in and Facebook sign-in. Each test launches
 * LoadingActivity to reach LoginManagerActivity, then follows the started intents to MainActivity
 * and DashboardActivity. The Facebook user is described by the system properties facebook.token
 * and facebook.user, which facebookUser sets and the After method clears, so no test sees another
 * test's account. Token fb-token-clara leads to an existing account, while fb-token-ines opens the
 * profile form, which registers a new account on the stub server, optionally with a photo chosen
 * through pickPhoto.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import stubs.StubServer;

/** J2 email sign-in and J3 Facebook sign-in, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

	/**
	 * System properties outlive a test in the same JVM, so they are cleared after every test.
	 */
	@After
	public void signOutOfFacebook() {
		System.clearProperty("facebook.user");
		System.clearProperty("facebook.token");
	}

	/**
	 * From a fresh state LoadingActivity forwards to the login screen, which is taken from the
	 * started-intent queue.
	 */
	private static LoginManagerActivity loginScreen() {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		return launchNext(LoginManagerActivity.class);
	}

	@Test
	public void rightPasswordStoresTokenAndProfileThenOpensDashboard() throws Exception {
		LoginManagerActivity login = loginScreen();
		type(login, R.id.activity_loginmanager_edtEmail, "beatriz@example.com");
		type(login, R.id.activity_loginmanager_edtPassword, "beatriz-pass2");
		click(login, R.id.activity_loginmanager_btnSignIn);
		// MainActivity is taken from the queue before checking that login finished, which keeps
		// the queue in order for the Dashboard launch that follows.
		launchNext(MainActivity.class);
		assertTrue(login.isFinishing());
		assertFalse(SharedPreferenceUtils.getAuthenticationToken(app()).isEmpty());
		launchNext(DashboardActivity.class);
		waitFor(() -> SharedPreferenceUtils.getUserInfoFromPref(app()) != null);
		assertEquals("Beatriz Lopes", SharedPreferenceUtils.getUserInfoFromPref(app()).getFirstName());
		// The profile fetched after sign-in must be stored with udid "2".
		assertEquals("2", SharedPreferenceUtils.getUserInfoFromPref(app()).getUdid());
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefused() {
		LoginManagerActivity login = loginScreen();
		type(login, R.id.activity_loginmanager_edtEmail, "beatriz@example.com");
		// With only the email filled, the app must answer with a validation toast straight away.
		click(login, R.id.activity_loginmanager_btnSignIn);
		assertEquals("Please enter your email and password!", lastToast());

		type(login, R.id.activity_loginmanager_edtPassword, "not-her-password");
		click(login, R.id.activity_loginmanager_btnSignIn);
		// Waits because the rejection arrives only after the server call. No authentication data
		// is stored and no screen is started.
		waitFor(() -> "Invalid username or password!".equals(lastToast()));
		assertNull(SharedPreferenceUtils.getAuthenticationData(app()));
		assertNull(nextStarted());
	}

	@Test
	public void flashLightBlinksOnlyWhenBothFieldsAreFilled() {
		LoginManagerActivity login = loginScreen();
		View flashLight = login.findViewById(R.id.activity_main_tabhost_tabbutton_recent_flashlight);
		View email = login.findViewById(R.id.activity_loginmanager_edtEmail);
		type(login, R.id.activity_loginmanager_edtEmail, "beatriz@example.com");
		// Calls the focus listener by hand with focus lost. With only the email filled, the
		// flashlight stays GONE.
		email.getOnFocusChangeListener().onFocusChange(email, false);
		assertEquals(View.GONE, flashLight.getVisibility());

		type(login, R.id.activity_loginmanager_edtPassword, "beatriz-pass2");
		email.getOnFocusChangeListener().onFocusChange(email, false);
		// Once both fields are filled, the same focus loss makes it VISIBLE with an animation
		// attached.
		assertEquals(View.VISIBLE, flashLight.getVisibility());
		assertNotNull(flashLight.getAnimation());
	}

	private static void facebookUser(String token, String gender) {
		System.setProperty("facebook.token", token);
		// The birthday is given month first; the profile form must show it day first, so
		// 03/25/1991 becomes 25/03/1991.
		System.setProperty("facebook.user", "{\"id\":\"7001\",\"first_name\":\"Ines\",\"last_name\":\"Moura\","
				+ "\"email\":\"ines@example.com\",\"gender\":\"" + gender + "\",\"birthday\":\"03/25/1991\"}");
	}

	@Test
	public void knownFacebookAccountSignsIn() {
		facebookUser("fb-token-clara", "female");
		LoginManagerActivity login = loginScreen();
		click(login, R.id.activity_loginmanager_btnFacebookLogin);
		launchNext(MainActivity.class);
		assertTrue(login.isFinishing());
		assertEquals("7001", SharedPreferenceUtils.getFacebookID(app()));
		assertEquals("fb-token-clara", SharedPreferenceUtils.getFacebookAccessToken(app()));
		waitFor(() -> SharedPreferenceUtils.getUserInfoFromPref(app()) != null);
		assertEquals("Clara Nunes", SharedPreferenceUtils.getUserInfoFromPref(app()).getFirstName());
	}

	private static LoginManagerActivity newFacebookAccountForm() {
		facebookUser("fb-token-ines", "female");
		LoginManagerActivity login = loginScreen();
		click(login, R.id.activity_loginmanager_btnFacebookLogin);
		// Waits for the profile form's name field to exist, because the form appears only after
		// the Facebook lookup.
		waitFor(() -> login.findViewById(R.id.fragment_myprofile_edtName) != null);
		assertEquals("Ines Moura", text(login, R.id.fragment_myprofile_edtName));
		assertEquals("ines@example.com", text(login, R.id.fragment_myprofile_edtEmail));
		assertEquals("25/03/1991", text(login, R.id.fragment_myprofile_tvBirthday));
		type(login, R.id.fragment_myprofile_edtPassword, "ines-secret");
		type(login, R.id.fragment_myprofile_edtConfirmPassword, "ines-secret");
		return login;
	}

	@Test
	public void newFacebookAccountRegistersThroughTheProfileForm() {
		LoginManagerActivity login = newFacebookAccountForm();
		click(login, R.id.fragment_myprofile_ibDone);
		launchNext(MainActivity.class);
		assertEquals(app().getString(R.string.activity_loginmanager_alert_register_success), lastToast());
		// The new account is read back from the stub server as user 9 and must carry the email and
		// Facebook token from the form.
		JsonObject account = StubServer.user(9);
		assertEquals("ines@example.com", account.get("email").getAsString());
		assertEquals("fb-token-ines", account.get("facebookToken").getAsString());
		assertEquals("7001", SharedPreferenceUtils.getFacebookID(app()));
	}

	@Test
	public void newFacebookAccountRegistersWithAPickedPhoto() throws Exception {
		LoginManagerActivity login = newFacebookAccountForm();
		pickPhoto(login, R.id.fragment_myprofile_civProfilePicture);
		click(login, R.id.fragment_myprofile_ibDone);
		launchNext(MainActivity.class);
		// A picked photo must reach the account as an uploaded file path containing
		// "/files/upload-".
		assertTrue(StubServer.user(9).get("photo").getAsString().contains("/files/upload-"));
	}

	/** Picks src/test/resources/sideways.jpg through the gallery, as a person would. */
	static void pickPhoto(Activity screen, int pictureId) throws Exception {
		// Tapping the picture opens a chooser dialog, whose gallery button starts an activity for
		// result.
		click(screen, pictureId);
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.dialog_chooseprofileimage_btnPickFromGallery).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The same pick intent also sits in the queue that nextStarted reads. Consuming it here
		// keeps later launchNext calls from finding the gallery intent.
		nextStarted();
		// Copies the test resource into the cache directory, so the result can carry a plain file
		// Uri.
		File photo = new File(app().getCacheDir(), "gallery.jpg");
		try (InputStream in = SignInTest.class.getResourceAsStream("/sideways.jpg");
				FileOutputStream out = new FileOutputStream(photo)) {
			in.transferTo(out);
		}
		// Delivers RESULT_OK with the file Uri to the original pick intent, then settles so the
		// photo is handled before the caller continues.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		settle();
	}

	@Test
	public void notFemaleIsRefusedAndBackReturnsToTheLoginForm() {
		facebookUser("fb-token-tom", "male");
		LoginManagerActivity login = loginScreen();
		click(login, R.id.activity_loginmanager_btnFacebookLogin);
		// A male Facebook user is refused with a toast, and the profile form never shows.
		waitFor(() -> "This app is for females only.".equals(lastToast()));
		assertFalse(login.findViewById(R.id.activity_loginmanager_myProfileContainer).isShown());

		// Clears the refusal toast before the second flow runs in the same test.
		ShadowToast.reset();
		LoginManagerActivity form = newFacebookAccountForm();
		// Back from the profile form must show the login container again and hide the form.
		click(form, R.id.fragment_myprofile_ibBack);
		assertTrue(form.findViewById(R.id.activity_loginmanager_loginManagerContainer).isShown());
		assertFalse(form.findViewById(R.id.activity_loginmanager_myProfileContainer).isShown());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
