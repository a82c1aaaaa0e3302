/*
 * Every goTo method goes through the private startActivity. It builds an explicit intent for the
 * target screen, adds the bundle under BUNDLE_VALUE when there is one, adds any flags and starts
 * the screen from the given context. Only the forum screen passes flags; the others open a new
 * instance on top of the current task. exitAllActivities and sendShareIntentWithURL build their
 * own intents.
 */
package com.almevia.twoqueens.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almevia.twoqueens.ClearAllActivitiesActivity;
import com.almevia.twoqueens.MainActivity;
import com.almevia.twoqueens.activity.browse.BrowseActivity;
import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.dashboard.TopicActivity;
import com.almevia.twoqueens.activity.forum.ForumActivity;
import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;
import com.almevia.twoqueens.activity.messenger.MessengerActivity;
import com.almevia.twoqueens.activity.popupwindow.PopupWindowActivity;
import com.almevia.twoqueens.activity.postmessage.PostMessageActivity;
import com.almevia.twoqueens.activity.radar.RadarActivity;
import com.almevia.twoqueens.activity.settings.SettingsActivity;
import com.almevia.twoqueens.activity.userprofile.UserProfileActivity;

/**
 * Opens the app's screens. The bundle given to a goTo method travels as one extra, which the
 * opened screen reads back with getBundleValue.
 */
public class IntentManagerUtils {
	/**
	 * The single extra key under which screens pass their bundle; sender and receiver must both
	 * use this constant.
	 */
	public static final String BUNDLE_VALUE = "bundle.value";

	private IntentManagerUtils() {
	}

	/**
	 * The bundle a goTo method put on the intent, or null if there was none.
	 */
	public static Bundle getBundleValue(Intent intent) {
		// Values a caller put directly on the intent, outside the bundle, are not returned here.
		return intent.getBundleExtra(BUNDLE_VALUE);
	}

	public static void goToMainActivity(Context context, Bundle bundle) {
		startActivity(context, MainActivity.class, bundle, 0);
	}

	public static void goToDashboardActivity(Context context, Bundle bundle) {
		startActivity(context, DashboardActivity.class, bundle, 0);
	}

	public static void goToMessengerActivity(Context context, Bundle bundle) {
		startActivity(context, MessengerActivity.class, bundle, 0);
	}

	/**
	 * A forum screen already in the task is brought to the front and gets the bundle through
	 * onNewIntent; the screens above it are closed.
	 */
	public static void goToForumActivity(Context context, Bundle bundle) {
		// Example: with a ForumActivity below a topic screen, the topic screen is finished and the
		// existing ForumActivity gets onNewIntent, so no second forum screen is made.
		startActivity(context, ForumActivity.class, bundle,
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	public static void goToBrowseActivity(Context context, Bundle bundle) {
		startActivity(context, BrowseActivity.class, bundle, 0);
	}

	public static void goToRadarActivity(Context context, Bundle bundle) {
		startActivity(context, RadarActivity.class, bundle, 0);
	}

	public static void goToSettingsActivity(Context context, Bundle bundle) {
		startActivity(context, SettingsActivity.class, bundle, 0);
	}

	public static void goToTopicActivity(Context context, Bundle bundle) {
		startActivity(context, TopicActivity.class, bundle, 0);
	}

	public static void goToPostMessageActivity(Context context, Bundle bundle) {
		startActivity(context, PostMessageActivity.class, bundle, 0);
	}

	public static void goToPopupWindowActivity(Context context, Bundle bundle) {
		startActivity(context, PopupWindowActivity.class, bundle, 0);
	}

	public static void goToUserProfileActivity(Context context, Bundle bundle) {
		startActivity(context, UserProfileActivity.class, bundle, 0);
	}

	public static void goToLoginManagerActivity(Context context) {
		// No bundle is sent, so getBundleValue returns null in the login screen.
		startActivity(context, LoginManagerActivity.class, null, 0);
	}

	/**
	 * Closes every screen of the app's task by starting a screen that clears the task and then
	 * finishes itself.
	 */
	public static void exitAllActivities(Context context) {
		Intent intent = new Intent(context, ClearAllActivitiesActivity.class);
		// CLEAR_TASK takes effect only together with NEW_TASK; the pair ends every activity in the
		// task before ClearAllActivitiesActivity starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Offers the url as plain text to any app that can share it. Throws ActivityNotFoundException
	 * if none can.
	 */
	public static void sendShareIntentWithURL(Context context, String url) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		// The chooser is always shown, even when only one app accepts text/plain.
		context.startActivity(Intent.createChooser(shareIntent, "Share via"));
	}

	private static void startActivity(Context context, Class<? extends Activity> activityClass,
			Bundle bundle, int flags) {
		Intent intent = new Intent(context, activityClass);
		// A null bundle adds no extra at all, which is why getBundleValue can return null.
		if (bundle != null) {
			intent.putExtra(BUNDLE_VALUE, bundle);
		}
		intent.addFlags(flags);
		// No goTo method adds FLAG_ACTIVITY_NEW_TASK, so they expect a context that can start
		// activities without it, such as an Activity.
		context.startActivity(intent);
	}
}
