/*
 * Robolectric tests drive the app's web-backed screens (dashboard, browse, messenger, forum,
 * topic, private conversation and event popup). They check which URL or JavaScript each control
 * loads into the screen's WebView, which screen a tap starts, and how the screen reacts to calls
 * from the page's bridge object named "Android". Each test first signs in and opens the dashboard,
 * then launches the screen under test with the helpers it inherits. webViewOf and bridgeOf reach
 * the WebView through the screen's ShowWebContentFragment and the interface registered on it.
 * fromPage replays a page call off the main thread and then idles the main looper, so UI changes
 * the call posts are in place before the asserts.
 */
package com.almevia.twoqueens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import com.almevia.twoqueens.activity.browse.BrowseActivity;
import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.dashboard.TopicActivity;
import com.almevia.twoqueens.activity.forum.ForumActivity;
import com.almevia.twoqueens.activity.messenger.MessengerActivity;
import com.almevia.twoqueens.activity.popupwindow.PopupWindowActivity;
import com.almevia.twoqueens.activity.postmessage.PostMessageActivity;
import com.almevia.twoqueens.activity.radar.RadarActivity;
import com.almevia.twoqueens.activity.settings.SettingsActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.fragment.forum.GridviewForumFragment;
import com.almevia.twoqueens.model.Category;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 tab bar, J7 Dashboard, J8 Browse, J9 Messenger, J10 Forum, J11 Topic, J18 messages, J19 popup. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends AppTestBase {

	/**
	 * Signs in with a fixed test account and returns the DashboardActivity launched next; most
	 * tests call it first so a signed-in session exists before their own screen starts.
	 */
	static DashboardActivity dashboard() {
		signIn("amelia@example.com", "amelia-pass1");
		return launchNext(DashboardActivity.class);
	}

	/**
	 * Casts whatever fragment sits in containerId to ShowWebContentFragment, so a container
	 * holding another fragment type, or none, fails here with a ClassCastException or
	 * NullPointerException rather than at the assert.
	 */
	static WebView webViewOf(FragmentActivity screen, int containerId) {
		return ((ShowWebContentFragment) screen.getSupportFragmentManager().findFragmentById(containerId)).getWebview();
	}

	static BaseWebAppInterface bridgeOf(WebView webView) {
		// The name "Android" must match the name the screen registers its interface under; with no
		// such registration the shadow gives null and so does this method.
		return (BaseWebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	/** Runs a bridge call on a thread of its own, as the page's calls arrive, then lets the screen react. */
	static void fromPage(Runnable call) {
		HandlerThread bridgeThread = new HandlerThread("JavaBridge");
		bridgeThread.start();
		// One-element arrays carry the result out of the lambda, since a lambda may only capture
		// effectively final locals and cannot assign to them.
		boolean[] done = {false};
		RuntimeException[] failure = {null};
		new Handler(bridgeThread.getLooper()).post(() -> {
			try {
				call.run();
			} catch (RuntimeException e) {
				// A RuntimeException from the call is kept and rethrown on the test thread below,
				// so it fails the test instead of ending only the bridge thread.
				failure[0] = e;
			}
			done[0] = true;
		});
		// The thread is quit and failure read only after the posted call has set done.
		waitFor(() -> done[0]);
		bridgeThread.quit();
		if (failure[0] != null) {
			throw failure[0];
		}
		// Runs what the call posted to the main looper, such as view updates, so the caller's
		// asserts see them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the Intent the click started, or null when it started nothing, as with the tab of
	 * the screen already shown.
	 */
	static Intent tap(Activity screen, int id) {
		click(screen, id);
		return nextStarted();
	}

	@Test
	public void tabBarOpensEachTabAndHighlightsTheCurrentOne() {
		DashboardActivity dashboard = dashboard();
		// The current tab's button is drawn from bg_active.
		assertEquals(R.drawable.bg_active, shadowOf(dashboard.findViewById(R.id.tabbar_ibDashboard).getBackground())
				.getCreatedFromResId());
		// Tapping the tab of the screen already in front starts no activity.
		assertNull(tap(dashboard, R.id.tabbar_ibDashboard));
		assertEquals(MessengerActivity.class.getName(), tap(dashboard, R.id.tabbar_ibMessenger).getComponent().getClassName());
		assertEquals(ForumActivity.class.getName(), tap(dashboard, R.id.tabbar_ibForum).getComponent().getClassName());
		assertEquals(BrowseActivity.class.getName(), tap(dashboard, R.id.tabbar_ibBrowse).getComponent().getClassName());
		assertEquals(RadarActivity.class.getName(), tap(dashboard, R.id.tabbar_ibRadar).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), tap(dashboard, R.id.tabbar_ibSettings).getComponent().getClassName());
		// Browse is launched directly to check the same rule from another tab.
		BrowseActivity browse = launch(intentFor(BrowseActivity.class));
		assertNull(tap(browse, R.id.tabbar_ibBrowse));
		assertEquals(DashboardActivity.class.getName(), tap(browse, R.id.tabbar_ibDashboard).getComponent().getClassName());
	}

	@Test
	public void dashboardShowsTheWebAppAndSendsTheDeviceLocation() {
		signIn("amelia@example.com", "amelia-pass1");
		// Built step by step so the first page URL can be checked after create and start; the
		// private-message refresh call only shows up once postCreate and resume have run.
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
				waitForStarted()).create().start();
		DashboardActivity dashboard = controller.get();
		WebView web = webViewOf(dashboard, R.id.activity_dashboard_fragmentContainer);
		assertEquals("http://webapp.example", loadedUrl(web));
		assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof BaseWebAppInterface);
		controller.postCreate(null).resume().visible();
		assertEquals("javascript:doRefreshPrivateMessage()", loadedUrl(web));
		click(dashboard, R.id.activity_dashboard_btnRefresh);
		assertEquals("javascript:doRefresh()", loadedUrl(web));

		View back = dashboard.findViewById(R.id.activity_dashboard_btnBack);
		// The back button follows canGoBack each time a resource loads: visible while the WebView
		// has history, invisible once it has none.
		shadowOf(web).setCanGoBack(true);
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://webapp.example/style.css");
		assertEquals(View.VISIBLE, back.getVisibility());
		shadowOf(web).setCanGoBack(false);
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://webapp.example/app.js");
		assertEquals(View.INVISIBLE, back.getVisibility());

		// Polls until a location is stored, then checks the success toast and that the stub server
		// holds the device coordinates under 1.
		waitFor(() -> SharedPreferenceUtils.getCurrentLocationFromPref(app()) != null);
		assertEquals(app().getString(R.string.activity_radar_alert_send_location_to_server_success), lastToast());
		assertEquals(DEVICE_LAT, stubs.StubServer.location(1)[0], 1e-9);
		assertEquals(DEVICE_LNG, stubs.StubServer.location(1)[1], 1e-9);

		// a failed load's error page goes with the next good load
		View errorPage = dashboard.findViewById(R.id.fragment_show_web_content_errorpage);
		// Code -2 is WebViewClient.ERROR_HOST_LOOKUP; the page finishing after that error leaves
		// the error page shown.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://webapp.example");
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://webapp.example");
		assertEquals(View.VISIBLE, errorPage.getVisibility());
		((ShowWebContentFragment) dashboard.getSupportFragmentManager()
				.findFragmentById(R.id.activity_dashboard_fragmentContainer)).loadURL("http://webapp.example");
		// A fresh loadURL resets the error state, so the next finished page hides the error page.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://webapp.example");
		assertEquals(View.GONE, errorPage.getVisibility());

		// back in front after a stop, the location is sent again
		setDeviceLocation(38.7300, -9.1500);
		controller.pause().stop().restart().resume();
		// The new coordinates are compared within 1e-9 because they are doubles.
		waitFor(() -> Math.abs(stubs.StubServer.location(1)[0] - 38.7300) < 1e-9);
	}

	private static SearchView search(Activity screen, int id) {
		return (SearchView) screen.findViewById(id);
	}

	@Test
	public void browseSearchesThePage() {
		dashboard();
		BrowseActivity browse = launch(intentFor(BrowseActivity.class));
		WebView web = webViewOf(browse, R.id.activity_browse_fragmentContainer);
		assertEquals("http://webapp.example/browse", web.getUrl());
		SearchView searchView = search(browse, R.id.activity_browse_searchView);
		// Two characters typed without submitting load nothing new: the last load is still the
		// browse page.
		searchView.setQuery("ab", false);
		assertEquals("http://webapp.example/browse", loadedUrl(web));
		// Double quotes in the query are backslash-escaped, since the argument is a double-quoted
		// JavaScript string.
		searchView.setQuery("yoga \"classes\"", false);
		assertEquals("javascript:searchOnBrowse(\"yoga \\\"classes\\\"\")", loadedUrl(web));
		// Clearing the query closes the search in the page instead of searching for an empty
		// string.
		searchView.setQuery("", false);
		assertEquals("javascript:closeSearchOnBrowse()", loadedUrl(web));
		// Submitting searches even a two-character query, which typing alone did not.
		searchView.setQuery("ab", true);
		assertEquals("javascript:searchOnBrowse(\"ab\")", loadedUrl(web));
	}

	@Test
	public void messengerSearchesRefreshesAndShowsThePageTitle() {
		dashboard();
		ActivityController<MessengerActivity> controller = Robolectric.buildActivity(MessengerActivity.class).create()
				.start();
		MessengerActivity messenger = controller.get();
		WebView web = webViewOf(messenger, R.id.activity_messenger_fragmentContainer);
		assertEquals("https://app.example/message", loadedUrl(web));
		controller.postCreate(null).resume().visible();
		// autoRefreshMessage is loaded only once the screen has resumed.
		assertEquals("javascript:autoRefreshMessage()", loadedUrl(web));
		search(messenger, R.id.activity_messenger_searchView).setQuery("it's", true);
		// Here the argument is single-quoted, so the apostrophe is the character escaped.
		assertEquals("javascript:search('it\\'s')", loadedUrl(web));
		click(messenger, R.id.activity_messenger_btnRefresh);
		assertEquals("javascript:refreshMessage()", loadedUrl(web));
		// The title comes from a non-main thread, as a real page's call does, and is on screen
		// after fromPage idles the main looper.
		fromPage(() -> bridgeOf(web).setTopBarTitle("Messages (2)"));
		assertEquals("Messages (2)", text(messenger, R.id.activity_messenger_tvTopBarTitle));
	}

	@Test
	public void forumListsTheCategoriesAndOpensTopics() {
		dashboard();
		ForumActivity forum = launch(intentFor(ForumActivity.class));
		// The grid exists only after the categories arrive, so the test waits for the view itself.
		waitFor(() -> forum.findViewById(R.id.fragment_gridview_forum_gridview) != null);
		GridView grid = (GridView) forum.findViewById(R.id.fragment_gridview_forum_gridview);
		// Five categories are shown; position 1 reads Relationships and opens TopicActivity with
		// cateId 2.
		assertEquals(5, grid.getAdapter().getCount());
		assertTrue(textsOf(grid.getAdapter().getView(1, null, grid)).contains("Relationships"));
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		Intent topic = nextStarted();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(2, IntentManagerUtils.getBundleValue(topic).getInt("cateId"));

		// The add button opens a TopicActivity on the new-topic page, with that screen's own add
		// button hidden.
		click(forum, R.id.activity_forum_btnAdd);
		TopicActivity newTopic = launchNext(TopicActivity.class);
		assertEquals("http://forum.example/topic/new", webViewOf(newTopic, R.id.activity_topic_fragmentContainer).getUrl());
		assertEquals(View.INVISIBLE, newTopic.findViewById(R.id.activity_topic_btnAdd).getVisibility());

		// each grid shows its own categories, whatever grid was made after it
		GridviewForumFragment books = GridviewForumFragment.newInstance(new Category[] {
				new Category("9", "Books", "books.png", "http://forum.example/files/books.png")});
		// A second fragment made with no categories must leave the first one's list alone: books
		// still shows exactly one item.
		GridviewForumFragment.newInstance(new Category[0]);
		forum.getSupportFragmentManager().beginTransaction().replace(R.id.activity_forum_fragmentContainer, books).commit();
		forum.getSupportFragmentManager().executePendingTransactions();
		GridView booksGrid = (GridView) books.getView().findViewById(R.id.fragment_gridview_forum_gridview);
		assertEquals(1, booksGrid.getAdapter().getCount());

		// a screen closed before the categories arrive takes no reply
		Robolectric.buildActivity(ForumActivity.class).create().destroy();
		// Lets pending work run; the test fails if a reply reaching the destroyed screen throws.
		settle();
	}

	@Test
	public void topicShowsItsCategoryAndStartsANewTopicThere() {
		dashboard();
		Bundle bundle = new Bundle();
		// Subject "category" with cateId 4 makes the screen load the page of category 4.
		bundle.putString("subject", "category");
		bundle.putInt("cateId", 4);
		TopicActivity topic = launch(intentFor(TopicActivity.class).putExtra(IntentManagerUtils.BUNDLE_VALUE, bundle));
		WebView web = webViewOf(topic, R.id.activity_topic_fragmentContainer);
		assertEquals("http://forum.example/category/4", web.getUrl());
		fromPage(() -> bridgeOf(web).setTopBarTitle("Travel: weekend trips from the city"));
		// The long title is cut to its first 17 characters plus "..." in the top bar.
		assertEquals("Travel: weekend t...", text(topic, R.id.activity_topic_tvTopBarTitle));
		// The page's current category replaces the launch cateId, so the add button opens a new
		// topic with cid=2.
		fromPage(() -> bridgeOf(web).setCurrentCategory("2"));
		click(topic, R.id.activity_topic_btnAdd);
		assertEquals("http://forum.example/topic/new?cid=2", loadedUrl(web));

		// Back both finishes the topic screen and starts ForumActivity.
		click(topic, R.id.activity_topic_btnBack);
		assertTrue(topic.isFinishing());
		assertEquals(ForumActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Without a bundle the screen finishes at once and toasts conversation_not_exist.
		TopicActivity nothing = launch(intentFor(TopicActivity.class));
		assertTrue(nothing.isFinishing());
		assertEquals(app().getString(R.string.conversation_not_exist), lastToast());
	}

	private static PostMessageActivity conversationWith(int userId) {
		// The user id goes under "user.id" in a bundle stored at IntentManagerUtils.BUNDLE_VALUE,
		// the extra the screens read their arguments from.
		Bundle bundle = new Bundle();
		bundle.putInt("user.id", userId);
		return launch(intentFor(PostMessageActivity.class).putExtra(IntentManagerUtils.BUNDLE_VALUE, bundle));
	}

	private static void confirm() {
		// Presses the positive button of the latest alert dialog, then settles so the action it
		// starts reaches the WebView before the caller checks it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Native graphics measure text as a device does, so the longer block label relays out the laid-out screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void privateMessagesMenuClearsBlocksAndShowsTheProfile() {
		dashboard();
		PostMessageActivity chat = conversationWith(3);
		WebView web = webViewOf(chat, R.id.activity_postmessage_fragmentContainer);
		assertEquals("https://app.example/message/3", web.getUrl());
		click(chat, R.id.activity_postmessage_btnMenu);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.activity_postmessage_menuBar).getVisibility());
		// Clearing asks for confirmation first; once confirmed, the page is told to clear and the
		// menu bar hides again.
		click(chat, R.id.activity_postmessage_button_clearHistory);
		confirm();
		assertEquals("javascript:clearMessage()", loadedUrl(web));
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.activity_postmessage_menuBar).getVisibility());

		click(chat, R.id.activity_postmessage_button_blockUser);
		confirm();
		assertEquals("javascript:blockUser()", loadedUrl(web));
		// The page reports the block state as the strings "true" or "false": "true" relabels the
		// button Unblock user and toasts, "false" restores Block user.
		fromPage(() -> bridgeOf(web).setBlock("true"));
		assertEquals("Unblock user", text(chat, R.id.activity_postmessage_button_blockUser));
		assertEquals(app().getString(R.string.activity_postmessage_alert_user_is_blocked), lastToast());
		fromPage(() -> bridgeOf(web).setBlock("false"));
		assertEquals("Block user", text(chat, R.id.activity_postmessage_button_blockUser));

		// The profile intent carries the conversation's user id, 3.
		Intent profile = tap(chat, R.id.activity_postmessage_button_viewuserprofile);
		assertEquals(3, IntentManagerUtils.getBundleValue(profile).getInt("user.id"));
		click(chat, R.id.activity_postmessage_btnBack);
		// Back tells the page to close its socket before the screen finishes.
		assertEquals("javascript:closeSocket()", loadedUrl(web));
		assertTrue(chat.isFinishing());

		// With no user id the conversation screen finishes and toasts conversation_not_exist.
		PostMessageActivity nobody = launch(intentFor(PostMessageActivity.class));
		assertTrue(nobody.isFinishing());
		assertEquals(app().getString(R.string.conversation_not_exist), lastToast());
	}

	@Test
	public void eventPopupShowsTheEventAndOpensItOutside() {
		dashboard();
		// an entry of the user form, stored for an event without a url, stays beside the events
		SharedPreferenceUtils.storeEvents(app(), new Event("Tea", "", "3"));
		SharedPreferenceUtils.storeEvents(app(), new Event("Book club tonight", "http://webapp.example/event/9", "7"));
		SharedPreferenceUtils.storeEvents(app(), new Event("Yoga", "http://webapp.example/event/10", "8"));
		// Three entries are stored but only the two with a url count as events; Tea still sits in
		// the stored JSON, as checked below.
		assertEquals(2, SharedPreferenceUtils.getEvents(app()).size());
		Bundle bundle = new Bundle();
		bundle.putParcelable("event", new Event("Book club tonight", "http://webapp.example/event/9", "7"));
		PopupWindowActivity popup = launch(intentFor(PopupWindowActivity.class).putExtra(IntentManagerUtils.BUNDLE_VALUE, bundle));
		WebView web = webViewOf(popup, R.id.activity_popupwindow_webfragmentcontainer);
		assertEquals("http://webapp.example/event/9", web.getUrl());
		assertEquals("Book club tonight", text(popup, R.id.activity_popupwindow_tvTopBarTitle));
		// Opening the popup for forum id 7 removes that event from storage, while event 8 remains.
		assertNull(SharedPreferenceUtils.getEventByForumID(app(), "7"));
		assertEquals("Yoga", SharedPreferenceUtils.getEventByForumID(app(), "8").getSubject());
		assertTrue(SharedPreferenceUtils.getDefaultSharePreferences(app()).getString(SharedPreferenceUtils.EVENT, "")
				.contains("\"subject\":\"Tea\""));
		// The browser button hands the event URL to an ACTION_VIEW intent for another app.
		Intent outside = tap(popup, R.id.activity_popupwindow_btnBrowser);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://webapp.example/event/9", outside.getDataString());

		// With no bundle the popup finishes at once.
		PopupWindowActivity empty = launch(intentFor(PopupWindowActivity.class));
		assertTrue(empty.isFinishing());
	}

	static String text(Activity screen, int id) {
		// The cast fails if the id names a view that is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
