/*
 * Decides where the app goes at launch, then closes itself on every path. With no network it shows
 * a long toast and stops; with no stored authentication data it opens the login manager. Logged-in
 * users go to the main activity, unless the device has a stored GCM registration id and the
 * launching intent carries push extras. A "url" extra opens the popup window with an Event built
 * from the subject, url and forum id. A "newMessage" subject with user id and username opens the
 * main activity, then the post-message screen for that user.
 */
package com.almevia.twoqueens;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.NetworkConnectivityUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;

import java.util.List;

public class LoadingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getReferencesToViews();
		setListener();
		setupPage();
	}

	private void getReferencesToViews() {

	}

	private void setListener() {

	}

	private void setupPage() {
		if (NetworkConnectivityUtils.isConnectedToNetwork(LoadingActivity.this) == false) {
			PopupUtils.showToastWithLongTime(LoadingActivity.this,
					R.string.network_connection_problem);

			finish();
		} else {

			// process login
			String authenticationData = SharedPreferenceUtils
					.getAuthenticationData(LoadingActivity.this);

			// Empty or missing authentication data means the user is not logged in.
			if (StringUtils.isStringEmpty(authenticationData) == false) {
				Bundle dataBundle = new Bundle();

				// handle push notification extras if the device is registered
				String gcm_registration_id = SharedPreferenceUtils
						.getGCMRegistrationId(LoadingActivity.this);

				// Push extras are read only once the device has a stored GCM registration id.
				if (StringUtils.isStringEmpty(gcm_registration_id) == false) {
					
					Intent intentPushNotification = getIntent();

					if (intentPushNotification != null) {
						String url = intentPushNotification.getStringExtra("url");
						String forumId = intentPushNotification.getStringExtra("forum.id");
						String subject = intentPushNotification.getStringExtra("subject");
						String userId = intentPushNotification.getStringExtra("user.id");
						String username = intentPushNotification.getStringExtra("username");
						
						Event event = new Event(subject, url, forumId);
						
						if(StringUtils.isStringEmpty(url) == false) {
							PopupUtils.showDebugLog("justtest", "push message: " + url);
							
							// start main activity underneath when this is the only activity in the task
							ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// Index 0 is the current task, the most recent one. A count of 1 means
							// this activity is alone in the task, so the main activity is started
							// first and sits beneath the popup.
							List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(2);
							if(taskList.get(0).numActivities<=1) {
								IntentManagerUtils.goToMainActivity(LoadingActivity.this, dataBundle);
							}
							PopupUtils.showDebugLog("justtest", "activity count: " + taskList.get(0).numActivities);
							
							dataBundle.putParcelable("event", event);
							IntentManagerUtils.goToPopupWindowActivity(LoadingActivity.this, dataBundle);
							finish();
							// Returning skips the shared finish() below, since finish() has just
							// been called.
							return;
						} else if (StringUtils.isStringEmpty(subject) == false && StringUtils.isStringEmpty(userId) == false && StringUtils.isStringEmpty(username) == false && subject.equalsIgnoreCase("newMessage")) {

							IntentManagerUtils.goToMainActivity(LoadingActivity.this, dataBundle);
							
							Bundle messageInfoBundle = new Bundle();
							// The user id extra must be a decimal integer, or parseInt throws
							// NumberFormatException.
							messageInfoBundle.putInt("user.id", Integer.parseInt(userId));
							IntentManagerUtils.goToPostMessageActivity(LoadingActivity.this, messageInfoBundle);
							
							finish();
							return;
						}
					}
				}

				// Reached when there is no registration id or intent, or the extras match neither
				// branch.
				IntentManagerUtils.goToMainActivity(LoadingActivity.this,
						dataBundle);
			} else {
				IntentManagerUtils.goToLoginManagerActivity(LoadingActivity.this);
			}
			finish();
		}
	}
}
