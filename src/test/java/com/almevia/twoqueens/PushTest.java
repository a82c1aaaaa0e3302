/*
 * Drives the app's push handling end to end under Robolectric. It signs in and waits for a GCM
 * registration id to be stored and sent to the stub server. It then broadcasts messages the way
 * GCM does and follows the notifications they post through LoadingActivity and MainActivity to the
 * popup or conversation screen they open. The helpers share the app's shared preferences, the
 * shadow NotificationManager and the queue of started activities, so each test signs in and
 * empties that queue before it pushes or taps anything.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.popupwindow.PopupWindowActivity;
import com.almevia.twoqueens.activity.postmessage.PostMessageActivity;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import stubs.StubServer;

/** J4 push registration at the main screen, J5 opening the app from a notification, J23 a push message arriving. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	/**
	 * Signs in, then blocks until a non-empty registration id is stored. It then pops every
	 * pending started intent, so later launchNext calls see only what the test itself triggers.
	 */
	private static void signInAndRegister() {
		signIn("amelia@example.com", "amelia-pass1");
		waitFor(() -> !SharedPreferenceUtils.getGCMRegistrationId(app()).isEmpty());
		// The empty body is deliberate: the loop only consumes intents until nextStarted returns
		// null.
		while (nextStarted() != null) {
		}
	}

	@Test
	public void mainRegistersTheDeviceOnceAndClearsNotifications() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification before sign-in, so the size of zero asserted after signIn shows
		// that the app cleared notifications that were already there.
		notifications.notify(1, new Notification());
		signIn("amelia@example.com", "amelia-pass1");
		assertEquals(0, shadowOf(notifications).size());
		launchNext(DashboardActivity.class);
		waitFor(() -> !SharedPreferenceUtils.getGCMRegistrationId(app()).isEmpty());
		// The stored id must equal the token the stub server holds at 1, which shows that the
		// device was registered with the server.
		assertEquals(SharedPreferenceUtils.getGCMRegistrationId(app()), StubServer.deviceTokens().get(1));

		// Plants a non-empty id and relaunches MainActivity; the id must survive unchanged, which
		// shows that registration does not run again once an id is stored.
		SharedPreferenceUtils.storeGCMRegistrationId(app(), "reg-earlier");
		launch(intentFor(MainActivity.class));
		settle();
		assertEquals("reg-earlier", SharedPreferenceUtils.getGCMRegistrationId(app()));
	}

	@Test
	public void storedEventOpensThePopupOverTheDashboard() {
		signInAndRegister();
		// Stores an event with forum id "0" before MainActivity starts. The dashboard must then
		// open the popup on its URL and remove the event, so the lookup by "0" returns null.
		SharedPreferenceUtils.storeEvents(app(), new Event("Spring picnic", "http://webapp.example/event/5", "0"));
		launch(intentFor(MainActivity.class));
		launchNext(DashboardActivity.class);
		PopupWindowActivity popup = launchNext(PopupWindowActivity.class);
		assertEquals("http://webapp.example/event/5", popupUrl(popup));
		assertNull(SharedPreferenceUtils.getEventByForumID(app(), "0"));
	}

	/**
	 * Reads the URL loaded into the web fragment that the popup holds in its web fragment
	 * container.
	 */
	private static String popupUrl(PopupWindowActivity popup) {
		ShowWebContentFragment web = (ShowWebContentFragment) popup.getSupportFragmentManager()
				.findFragmentById(R.id.activity_popupwindow_webfragmentcontainer);
		return loadedUrl(web.getWebview());
	}

	/**
	 * Replaces the shadow ActivityManager's task list with a single task holding one activity, the
	 * state each notification launch here starts from.
	 */
	private static void onlyThisTaskRuns() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 1;
		ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	/**
	 * Builds LoadingActivity directly with the notification extras, as a tap would launch it.
	 */
	private static LoadingActivity openNotification(Intent extras) {
		onlyThisTaskRuns();
		return Robolectric.buildActivity(LoadingActivity.class, extras.setClass(app(), LoadingActivity.class))
				.setup().get();
	}

	/** Sends a message as GCM does and returns the notification it posted, if any. */
	private static Notification push(Intent message) {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels everything first, so the notification returned can only have come from this
		// message, and null means this message posted none.
		notifications.cancelAll();
		// Uses the action GCM broadcasts on receipt and adds the app's package name as category,
		// matching the broadcast GCM delivers to the app.
		app().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()));
		// Idles the main looper so the receiver runs and posts its notification before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0);
	}

	/**
	 * Fires the notification's content PendingIntent, then takes the LoadingActivity it started
	 * from the queue.
	 */
	private static LoadingActivity tap(Notification notification) throws PendingIntent.CanceledException {
		onlyThisTaskRuns();
		notification.contentIntent.send();
		return launchNext(LoadingActivity.class);
	}

	@Test
	public void arrivingEventIsStoredAndItsNotificationOpensThePopup() throws Exception {
		signInAndRegister();
		Intent message = new Intent().putExtra("url", "http://forum.example/topic/12")
				.putExtra("subject", "A very long forum topic subject").putExtra("forum.id", "4");
		Notification shown = push(message);
		assertEquals("A very long forum topic subject", shadowOf(shown).getContentTitle());
		assertEquals("http://forum.example/topic/12", SharedPreferenceUtils.getEventByForumID(app(), "4").getUrl());
		// LoadingActivity must finish at once; it hands on to MainActivity, which opens the popup.
		assertTrue(tap(shown).isFinishing());
		launchNext(MainActivity.class);
		PopupWindowActivity popup = launchNext(PopupWindowActivity.class);
		assertEquals("http://forum.example/topic/12", popupUrl(popup));
		// The expected title is the subject cut to its first 17 characters, "A very long forum",
		// followed by "...".
		assertEquals("A very long forum...",
				((TextView) popup.findViewById(R.id.activity_popupwindow_tvTopBarTitle)).getText().toString());

		// With push turned off in preferences, the same message must post no notification.
		SharedPreferenceUtils.setPushNotificationEnable(app(), false);
		assertNull(push(message));
	}

	@Test
	public void arrivingNewMessageOpensTheConversation() throws Exception {
		signInAndRegister();
		// This first push stores one event. The second push, with subject "newMessage", must show
		// the username as title and leave the event count at one, so a new-message push is not
		// stored as an event.
		push(new Intent().putExtra("url", "http://forum.example/topic/12").putExtra("subject", "Hi")
				.putExtra("forum.id", "4"));
		Notification shown = push(new Intent().putExtra("subject", "newMessage").putExtra("user.id", "3")
				.putExtra("username", "Clara"));
		assertEquals("Clara", shadowOf(shown).getContentTitle());
		assertEquals(1, SharedPreferenceUtils.getEvents(app()).size());
		tap(shown);
		launchNext(MainActivity.class);
		PostMessageActivity chat = launchNext(PostMessageActivity.class);
		// The conversation URL ends with the pushed user.id extra, "3".
		assertEquals("https://app.example/message/3",
				WebScreensTest.webViewOf(chat, R.id.activity_postmessage_fragmentContainer).getUrl());
	}

	@Test
	public void withoutRegistrationIdTheExtrasAreIgnored() {
		signInAndRegister();
		// With an empty registration id, opening from a notification must start only MainActivity.
		// The second null below shows that no popup or conversation follows.
		SharedPreferenceUtils.storeGCMRegistrationId(app(), "");
		openNotification(new Intent().putExtra("url", "http://forum.example/topic/12").putExtra("subject", "Hi")
				.putExtra("forum.id", "4"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
	}
}
