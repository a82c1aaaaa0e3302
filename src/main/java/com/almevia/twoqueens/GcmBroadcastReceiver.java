/*
 * Checks the push-notification preference first, then sorts the message by its extras into one of
 * two kinds or drops it, and only then builds the notification. The event kind is saved through
 * SharedPreferenceUtils.storeEvents before it is shown; the other kind is only shown. Both kinds
 * go out under one notification id and one pending-intent request code.
 */
package com.almevia.twoqueens;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;

/**
 * Receives GCM push messages while push notifications are enabled. An event message (url, subject,
 * forum.id) is stored and notified under its subject; a "newMessage" message (user.id, username) is
 * notified under the sender's name. Tapping the notification starts LoadingActivity with the
 * message's extras.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared by every push, so a new notification replaces the one still showing instead of adding
	 * a second.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SharedPreferenceUtils.getPushNotificationEnable(context) == false) {
			return;
		}

		String url = intent.getStringExtra("url");
		String forumId = intent.getStringExtra("forum.id");
		String subject = intent.getStringExtra("subject");
		String userId = intent.getStringExtra("user.id");
		String username = intent.getStringExtra("username");

		String title;
		// The event case is tested first, so a message carrying url, subject and forum.id counts
		// as an event even when its subject is "newMessage".
		if (StringUtils.isStringEmpty(url) == false && StringUtils.isStringEmpty(subject) == false
				&& StringUtils.isStringEmpty(forumId) == false) {
			SharedPreferenceUtils.storeEvents(context, new Event(subject, url, forumId));
			title = subject;
		} else if ("newMessage".equalsIgnoreCase(subject) && StringUtils.isStringEmpty(userId) == false
				&& StringUtils.isStringEmpty(username) == false) {
			title = username;
		} else {
			// Any other mix of extras, including none at all, is dropped without a notification.
			return;
		}

		// Every extra of the push is copied, so LoadingActivity sees the same keys this receiver
		// read.
		Intent intentLoading = new Intent(context, LoadingActivity.class).putExtras(intent);
		// The request code 0 and target are the same for every push, so FLAG_CANCEL_CURRENT drops
		// the previous pending intent and a tap delivers this message's extras rather than the old
		// ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentLoading,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
