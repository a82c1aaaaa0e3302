/*
 * Drives the settings, my-profile, logout, user-profile and user-image screens against the stub
 * server. Each test checks what reaches the server, the stored preferences and the screens
 * started. Starts are read in order through nextStarted, so tests that leave extra starts queued
 * drain them explicitly. Native graphics let uploaded and captured photos be decoded and their
 * sizes checked. The last test checks how a masonry wall places children in columns and handles
 * its options menu.
 */
package com.almevia.twoqueens;

import static com.almevia.twoqueens.WebScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;
import com.almevia.twoqueens.activity.postmessage.PostMessageActivity;
import com.almevia.twoqueens.activity.settings.SettingsActivity;
import com.almevia.twoqueens.activity.userprofile.UserProfileActivity;
import com.almevia.twoqueens.activity.viewuserimage.ViewUserImageActivity;
import com.almevia.twoqueens.fragment.myprofile.MyProfileFragment;
import com.almevia.twoqueens.fragment.userprofile.UserProfileFragment;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;

import stubs.StubServer;

/** J13 my profile, J14 push on/off, J15 logout, J16 user profile, J17 user image, J21 masonry wall. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

	private static SettingsActivity settings() {
		// The settings tab is tapped, then the screen is launched directly rather than by
		// following the started intent.
		WebScreensTest.tap(WebScreensTest.dashboard(), R.id.tabbar_ibSettings);
		return launch(new Intent(app(), SettingsActivity.class));
	}

	private static SettingsActivity myProfile() {
		SettingsActivity settings = settings();
		// The stored about text is overwritten with a stale value, so the wait below passes only
		// once the form shows the value fetched from the server.
		UserInfo stored = SharedPreferenceUtils.getUserInfoFromPref(app());
		stored.setAbout("stale about");
		SharedPreferenceUtils.storeUserInfoToPref(app(), stored);
		click(settings, R.id.activity_settings_btnShowMyProfile);
		waitFor(() -> "Coffee, books and long walks by the river.".equals(text(settings, R.id.fragment_myprofile_edtAboutMe)));
		// Lets main-thread work delayed up to 100 ms run after the form has filled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return settings;
	}

	@Test
	public void myProfileEditsEveryFieldAndSendsIt() throws Exception {
		SettingsActivity settings = myProfile();
		assertEquals("Amelia Hart", text(settings, R.id.fragment_myprofile_edtName));
		type(settings, R.id.fragment_myprofile_edtName, "Amelia H. Stone");
		type(settings, R.id.fragment_myprofile_edtAboutMe, "Painter");
		type(settings, R.id.fragment_myprofile_edtEmail, "amelia.stone@example.com");
		type(settings, R.id.fragment_myprofile_edtPhoneNumber, "+351999");
		type(settings, R.id.fragment_myprofile_edtAddress, "Rua Nova 1");
		((Spinner) settings.findViewById(R.id.fragment_myprofile_spinnerRegion)).setSelection(4);
		// The click toggles share-location off, and the server record later reads false.
		click(settings, R.id.cbIsShareLocation);
		click(settings, R.id.fragment_myprofile_tvBirthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March and the field shows 25/03/1991.
		picker.updateDate(1991, 2, 25);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("25/03/1991", text(settings, R.id.fragment_myprofile_tvBirthday));
		SignInTest.pickPhoto(settings, R.id.fragment_myprofile_civProfilePicture);
		click(settings, R.id.fragment_myprofile_ibDone);

		waitFor(() -> app().getString(R.string.activity_settings_update_profile_success).equals(lastToast()));
		// The stub server's record for user 1 holds the fields the form sent.
		JsonObject sent = StubServer.user(1);
		assertEquals("Amelia H. Stone", sent.get("name").getAsString());
		assertEquals("Painter", sent.get("about").getAsString());
		assertEquals("amelia.stone@example.com", sent.get("email").getAsString());
		assertEquals("+351999", sent.get("phone").getAsString());
		assertEquals("Rua Nova 1", sent.get("address").getAsString());
		assertEquals("West Region", sent.get("region").getAsString());
		assertFalse(sent.get("shareLocation").getAsBoolean());
		UserInfo stored = SharedPreferenceUtils.getUserInfoFromPref(app());
		assertEquals("Amelia H. Stone", stored.getFirstName());
		assertEquals("25/03/1991", CommonUtilities.getDateStringFromMillis(stored.getBirthday()));
		// The stored photo URL is fetched and decoded; 32 wide by 64 tall is the expected upright
		// size.
		try (InputStream photo = new URL(stored.getPhotoURL()).openStream()) {
			Bitmap upright = BitmapFactory.decodeStream(photo);
			assertEquals(32, upright.getWidth());
			assertEquals(64, upright.getHeight());
		}

		// a birthday picker recreated by the system still sets the birthday
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The fragment is hosted in a bare activity with an empty UserInfo, so only the picker's
		// own restoration is tested.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
				MyProfileFragment.newInstance(new UserInfo(), null, false)).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		click(host.get(), R.id.fragment_myprofile_tvBirthday);
		// Recreating while the picker is open makes the system rebuild the dialog. Its answer must
		// still reach the new fragment's birthday field.
		host.recreate();
		DatePickerDialog restored = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 6 is July, shown as 04/07/1992.
		restored.updateDate(1992, 6, 4);
		restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("04/07/1992", text(host.get(), R.id.fragment_myprofile_tvBirthday));
	}

	@Test
	public void myProfileTakesAPhotoWithTheCamera() throws Exception {
		SettingsActivity settings = myProfile();
		click(settings, R.id.fragment_myprofile_civProfilePicture);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_chooseprofileimage_btnTakeAPicture).performClick();
		// The capture is started for a result. The nextStarted call after it drains the same start
		// from the base class's queue so it doesn't surface in a later check.
		Intent capture = shadowOf(settings).getNextStartedActivityForResult().intent;
		nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (InputStream in = ProfileTest.class.getResourceAsStream("/sideways.jpg")) {
			// The test plays the camera by writing a sideways JPEG to the output path the capture
			// intent named.
			Files.copy(in, new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// RESULT_OK is delivered with no data, since the photo is already at the output path.
		shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
		click(settings, R.id.fragment_myprofile_ibDone);
		// The upload is done once the server's photo field points at an uploaded file.
		waitFor(() -> StubServer.user(1).get("photo").getAsString().contains("/files/upload-"));
		// The file at the output path is rewritten upright, 32 wide and 64 tall.
		Bitmap upright = BitmapFactory.decodeFile(output.getPath());
		assertEquals(32, upright.getWidth());
		assertEquals(64, upright.getHeight());
	}

	@Test
	public void myProfileRefusesEmptyNameEmptyEmailAndUnequalPasswords() {
		SettingsActivity settings = myProfile();
		type(settings, R.id.fragment_myprofile_edtName, "");
		click(settings, R.id.fragment_myprofile_ibDone);
		// Each refusal shows its own toast before any request. The form is fixed one field at a
		// time so the next check is reached.
		assertEquals(app().getString(R.string.fragment_myprofile_alert_name_empty), lastToast());
		type(settings, R.id.fragment_myprofile_edtName, "Amy");
		type(settings, R.id.fragment_myprofile_edtEmail, "");
		click(settings, R.id.fragment_myprofile_ibDone);
		assertEquals(app().getString(R.string.fragment_myprofile_alert_email_empty), lastToast());
		type(settings, R.id.fragment_myprofile_edtEmail, "amy@example.com");
		type(settings, R.id.fragment_myprofile_edtPassword, "one-secret");
		type(settings, R.id.fragment_myprofile_edtConfirmPassword, "other-secret");
		click(settings, R.id.fragment_myprofile_ibDone);
		// Unequal passwords report the password alert.
		assertEquals(app().getString(R.string.fragment_myprofile_alert_password_empty), lastToast());
		settle();
		// After settling, the server still has the original name, so nothing was sent.
		assertEquals("Amelia Hart", StubServer.user(1).get("name").getAsString());

		click(settings, R.id.fragment_myprofile_ibBack);
		// Back from the profile form shows the settings frame again.
		assertTrue(settings.findViewById(R.id.activity_settings_settingsframe).isShown());

		// the screen closed before the page's profile request answers
		ActivityController<SettingsActivity> closing = Robolectric.buildActivity(SettingsActivity.class).setup();
		closing.get().findViewById(R.id.activity_settings_btnShowMyProfile).performClick();
		closing.get().getSupportFragmentManager().executePendingTransactions();
		// The activity is destroyed before the profile request answers. settle then lets the
		// answer arrive, and the test passes as long as nothing throws.
		closing.pause().stop().destroy();
		settle();
	}

	@Test
	public void pushButtonTogglesAndStoresTheChoice() {
		SettingsActivity settings = settings();
		assertEquals(app().getString(R.string.activity_settings_button_disableGCM),
				text(settings, R.id.activity_settings_btnEnablePushNotification));
		click(settings, R.id.activity_settings_btnEnablePushNotification);
		assertFalse(SharedPreferenceUtils.getPushNotificationEnable(app()));
		assertEquals(app().getString(R.string.activity_settings_button_enableGCM),
				text(settings, R.id.activity_settings_btnEnablePushNotification));
		// A fresh settings screen reads the stored choice, so its button still offers to enable.
		SettingsActivity again = launch(new Intent(app(), SettingsActivity.class));
		assertEquals(app().getString(R.string.activity_settings_button_enableGCM),
				text(again, R.id.activity_settings_btnEnablePushNotification));
		click(again, R.id.activity_settings_btnEnablePushNotification);
		assertTrue(SharedPreferenceUtils.getPushNotificationEnable(app()));
	}

	@Test
	public void logoutClearsEverythingAndCancelChangesNothing() {
		SettingsActivity settings = settings();
		click(settings, R.id.activity_settings_btnLogout);
		// Cancel leaves the sign-in stored and starts no screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_cancel_btnCancel).performClick();
		assertNotNull(SharedPreferenceUtils.getAuthenticationData(app()));
		assertNull(nextStarted());

		click(settings, R.id.activity_settings_btnLogout);
		ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_ok_cancel_btnOK).performClick();
		android.webkit.WebView page = ((com.almevia.twoqueens.base.webview.ShowWebContentFragment) settings
				.getSupportFragmentManager().findFragmentById(R.id.activity_settings_fragmentcontainer)).getWebview();
		// OK loads the logout URL in the settings web fragment.
		assertEquals("https://app.example/logout", loadedUrl(page));
		// the logout page loads with the signed-in session before anything is torn down
		assertFalse(shadowOf(page).wasDestroyCalled());
		assertNotNull(SharedPreferenceUtils.getAuthenticationData(app()));
		// Finishing the logout page sets off the teardown: the web view is destroyed, the sign-in
		// is cleared and the clear-all screen is started.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://app.example/logout");
		assertTrue(shadowOf(page).wasDestroyCalled());
		assertNull(SharedPreferenceUtils.getAuthenticationData(app()));
		assertEquals(ClearAllActivitiesActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The login screen follows the clear-all screen, and starting LoadingActivity without a
		// sign-in leads to login as well.
		launchNext(LoginManagerActivity.class);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		launchNext(LoginManagerActivity.class);
	}

	private static Intent forUser(Class<?> screen, int userId) {
		Bundle bundle = new Bundle();
		// Same bundle shape the screens read: the int "user.id" under
		// IntentManagerUtils.BUNDLE_VALUE.
		bundle.putInt("user.id", userId);
		return new Intent(app(), screen).putExtra(IntentManagerUtils.BUNDLE_VALUE, bundle);
	}

	@Test
	public void userProfileShowsTheUserAndOpensHerImageAndMessages() {
		signIn("amelia@example.com", "amelia-pass1");
		// Discards one more start left queued after sign-in, so the later nextStarted calls see
		// only this test's starts.
		nextStarted();
		UserProfileActivity profile = launch(forUser(UserProfileActivity.class, 3));
		// The profile views exist only after the user record loads, so the wait is on the view
		// being found.
		waitFor(() -> profile.findViewById(R.id.fragment_userprofile_tvFullName) != null);
		assertEquals("Clara Nunes", text(profile, R.id.fragment_userprofile_tvFullName));
		assertEquals("Architect who loves old tiles.", text(profile, R.id.fragment_userprofile_tvAboutMe));
		ImageView full = (ImageView) profile.findViewById(R.id.fragment_userprofile_viewUserImage_imageView);
		waitFor(() -> full.getDrawable() != null);

		click(profile, R.id.fragment_userprofile_civProfilePicture);
		// Lets up to two seconds of delayed main-thread work run before the full-image container
		// is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.fragment_userprofile_viewUserImage_linearlayout).getVisibility());

		click(profile, R.id.fragment_userprofile_btnSendPrivateMessage);
		Intent chat = nextStarted();
		assertEquals(PostMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, IntentManagerUtils.getBundleValue(chat).getInt("user.id"));
		// Opening a private message also finishes the profile screen.
		assertTrue(profile.isFinishing());

		UserProfileActivity other = launch(forUser(UserProfileActivity.class, 2));
		waitFor(() -> other.findViewById(R.id.fragment_userprofile_btnBack) != null);
		click(other, R.id.fragment_userprofile_btnBack);
		assertTrue(other.isFinishing());

		// recreated by the system, the profile still knows its user
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		// The fragment is built from a UserInfo whose first field is "3"; after recreate, its
		// message button must still open user 3.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
				UserProfileFragment.newInstance(new UserInfo("3", "Clara", "Nunes", "", "", 0L, "", ""))).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		host.recreate();
		host.get().findViewById(R.id.fragment_userprofile_btnSendPrivateMessage).performClick();
		assertEquals(3, IntentManagerUtils.getBundleValue(nextStarted()).getInt("user.id"));
	}

	@Test
	public void userImageShowsHerPhotoAndName() {
		signIn("amelia@example.com", "amelia-pass1");
		ViewUserImageActivity image = launch(forUser(ViewUserImageActivity.class, 5));
		// The title fills in once the user record loads.
		waitFor(() -> text(image, R.id.activity_viewUserImage_tvTopBarTitle).startsWith("Elena Sousa"));
		ImageView photo = (ImageView) image.findViewById(R.id.activity_viewUserImage_imageView);
		waitFor(() -> photo.getDrawable() != null);
	}

	@Test
	public void masonryWallShowsItsTextViewAndPlacesChildrenInColumns() {
		MasonryActivity masonry = Robolectric.buildActivity(MasonryActivity.class).setup().get();
		ViewGroup wall = (ViewGroup) masonry.findViewById(R.id.antipodal_wall);
		// Before anything is added, the wall's only visible text is the text view added in code.
		assertEquals(Collections.singletonList("This TextView has been added from code"), textsOf(wall));
		// The width of 10 in each LayoutParams is overridden: the width check below expects every
		// child at the column width.
		View own = wall.getChildAt(0), tall = new View(masonry), low = new View(masonry), next = new View(masonry);
		wall.addView(tall, new ViewGroup.LayoutParams(10, 400));
		wall.addView(low, new ViewGroup.LayoutParams(10, 20));
		wall.addView(next, new ViewGroup.LayoutParams(10, 20));
		wall.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		wall.layout(0, 0, 480, wall.getMeasuredHeight());
		// Spacing is 8dp in pixels, rounded the way dimension attributes are.
		int spacing = Math.round(8 * app().getResources().getDisplayMetrics().density);
		assertEquals(wall.getPaddingLeft(), own.getLeft());
		// tall lands in the second column because that column is empty and so shorter than the one
		// holding the text view.
		assertEquals(own.getRight() + spacing, tall.getLeft());
		assertEquals(own.getWidth(), tall.getWidth());
		assertEquals(own.getLeft(), low.getLeft());
		// low goes under the text view, one spacing below it, since the first column ends above
		// tall.
		assertEquals(own.getBottom() + spacing, low.getTop());
		assertEquals(low.getBottom() + spacing, next.getTop());
		// tall's column is the tallest, so the wall's height is its bottom plus the bottom
		// padding.
		assertEquals(tall.getBottom() + wall.getPaddingBottom(), wall.getMeasuredHeight());
		// A PopupMenu supplies a real Menu for the activity to inflate into.
		Menu menu = new PopupMenu(masonry, wall).getMenu();
		assertTrue(masonry.onCreateOptionsMenu(menu));
		MenuItem settingsItem = menu.findItem(R.id.action_settings);
		assertEquals(app().getString(R.string.action_settings), settingsItem.getTitle().toString());
		// Selecting the settings item reports it as handled.
		assertTrue(masonry.onOptionsItemSelected(settingsItem));
	}
}
