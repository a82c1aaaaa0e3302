/*
 * Exercises the JavaScript bridge object behind the dashboard's web view by calling its methods
 * through fromPage. Each test then checks the toast, dialog or screen start the call produces,
 * using nextStarted from the base class. Starts are consumed in order, so a call that should start
 * nothing is checked by a null from nextStarted. The last two tests cover the web fragments
 * themselves: how they behave after the system recreates them, and how the pull-to-refresh
 * fragment reports loads and pulls to its callback.
 */
package com.almevia.twoqueens;

import static com.almevia.twoqueens.WebScreensTest.bridgeOf;
import static com.almevia.twoqueens.WebScreensTest.dashboard;
import static com.almevia.twoqueens.WebScreensTest.fromPage;
import static com.almevia.twoqueens.WebScreensTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevia.twoqueens.activity.dashboard.DashboardActivity;
import com.almevia.twoqueens.activity.dashboard.TopicActivity;
import com.almevia.twoqueens.activity.forum.ForumActivity;
import com.almevia.twoqueens.activity.loginmanager.LoginManagerActivity;
import com.almevia.twoqueens.activity.popupwindow.PopupWindowActivity;
import com.almevia.twoqueens.activity.postmessage.PostMessageActivity;
import com.almevia.twoqueens.activity.userprofile.UserProfileActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.base.webview.ShowWebContentWithPullRefreshFragment;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J20 the JavaScript bridge on a web screen, J22 the pull-to-refresh web part. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

	/**
	 * Set by each test before use, so the lambdas passed to fromPage can reach it through the
	 * instance.
	 */
	private BaseWebAppInterface page;

	private BaseWebAppInterface dashboardPage() {
		DashboardActivity dashboard = dashboard();
		page = bridgeOf(webViewOf(dashboard, R.id.activity_dashboard_fragmentContainer));
		// settle lets the dashboard's pending work run for a while before the bridge is exercised.
		settle();
		return page;
	}

	private static Intent opened(Class<?> screen) {
		// Takes the oldest unchecked start and fails unless it opened the given screen.
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static int userIdOf(Intent intent) {
		// Screens opened for a user carry the id as the int "user.id" inside the bundle
		// IntentManagerUtils keeps on the intent.
		return IntentManagerUtils.getBundleValue(intent).getInt("user.id");
	}

	@Test
	public void pageShowsToastsAndUserProfiles() {
		dashboardPage();
		fromPage(() -> page.showToast("Welcome back"));
		assertEquals("Welcome back", lastToast());

		String clara = "{\"id\":3,\"name\":\"Clara Nunes\",\"thumbnail\":\"https://appserver.example/files/user3.png\"}";
		// The JSON's id, name and thumbnail feed a profile card dialog, and the name must be among
		// its visible texts.
		fromPage(() -> page.ShowUserProfile(clara));
		Dialog card = ShadowDialog.getLatestDialog();
		assertTrue(textsOf(card.getWindow().getDecorView()).contains("Clara Nunes"));
		// Tapping the card's information area opens that user's profile and dismisses the card.
		card.findViewById(R.id.dialog_userprofile_informationcontainer).performClick();
		assertEquals(3, userIdOf(opened(UserProfileActivity.class)));
		assertFalse(card.isShowing());

		// A second card is shown because the first was dismissed.
		fromPage(() -> page.ShowUserProfile(clara));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_userprofile_btnSendPrivateMessage).performClick();
		// settle lets pending work run before the message screen's start is checked.
		settle();
		assertEquals(3, userIdOf(opened(PostMessageActivity.class)));

		// gotoProfile needs only an id in its JSON.
		fromPage(() -> page.gotoProfile("{\"id\":2}"));
		assertEquals(2, userIdOf(opened(UserProfileActivity.class)));
	}

	@Test
	public void pageReadsAndRenewsTheSignIn() throws Exception {
		dashboardPage();
		String auth = SharedPreferenceUtils.getAuthenticationData(app());
		// With false, the stored authentication string comes back unchanged.
		assertEquals(auth, page.getAuthData(false));
		assertEquals("amelia@example.com", new JSONObject(page.getCurrentUserData()).getString("email"));

		// With this token stored, the renewal that follows signs in as the account tied to it, so
		// the renewed data names a different user.
		SharedPreferenceUtils.storeFacebookAccessToken(app(), "fb-token-clara");
		String[] renewed = {null};
		fromPage(() -> renewed[0] = page.getAuthData(true));
		assertEquals("clara@example.com", new JSONObject(renewed[0]).getString("userName"));
		// The renewed data replaces what is stored, not just what the page receives.
		assertEquals(renewed[0], SharedPreferenceUtils.getAuthenticationData(app()));

		// setAuthData stores the access_token field of the given JSON as the current token.
		fromPage(() -> page.setAuthData("{\"access_token\":\"seed-token-diana\"}"));
		assertEquals("seed-token-diana", SharedPreferenceUtils.getAuthenticationToken(app()));
	}

	@Test
	public void openTabOpensEachScreen() {
		dashboardPage();
		fromPage(() -> page.OpenTab("{\"name\":\"dashboard\"}"));
		opened(DashboardActivity.class);
		// A relative forumUrl is joined to the forum site, so "/category/2" becomes a full URL in
		// the "url" extra.
		fromPage(() -> page.OpenTab("{\"name\":\"forum\",\"data\":{\"forumUrl\":\"/category/2\"}}"));
		assertEquals("http://twoqueens.example/category/2",
				IntentManagerUtils.getBundleValue(opened(ForumActivity.class)).getString("url"));
		// The profile tab reads userId under "type", while the message tab reads it under "data".
		fromPage(() -> page.OpenTab("{\"name\":\"profile\",\"type\":{\"userId\":5}}"));
		assertEquals(5, userIdOf(opened(UserProfileActivity.class)));
		fromPage(() -> page.OpenTab("{\"name\":\"message\",\"data\":{\"userId\":4}}"));
		assertEquals(4, userIdOf(opened(PostMessageActivity.class)));
		fromPage(() -> page.OpenTab("{\"name\":\"event\",\"data\":{\"url\":\"http://webapp.example/e/1\",\"subject\":\"Tea\"}}"));
		// The event tab wraps its data in an Event parcelable; when no forum id is given, the
		// forum id is "0".
		Event event = IntentManagerUtils.getBundleValue(opened(PopupWindowActivity.class)).getParcelable("event");
		assertEquals("http://webapp.example/e/1", event.getUrl());
		assertEquals("0", event.getForumID());

		fromPage(() -> page.OpenTab("{\"name\":\"login\"}"));
		// The login tab clears the stored sign-in. It then starts the clear-all screen with
		// FLAG_ACTIVITY_CLEAR_TASK, and only after that the login screen.
		assertNull(SharedPreferenceUtils.getAuthenticationData(app()));
		Intent exit = opened(ClearAllActivitiesActivity.class);
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		opened(LoginManagerActivity.class);
	}

	@Test
	public void pageOpensLinksChatsAndTopics() {
		dashboardPage();
		fromPage(() -> page.openLink("http://example.org/article"));
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.org/article", link.getDataString());

		fromPage(() -> assertTrue(page.openChatWindow("{\"userId\":4}")));
		assertEquals(4, userIdOf(opened(PostMessageActivity.class)));
		// JSON without userId makes openChatWindow return false and start nothing.
		fromPage(() -> assertFalse(page.openChatWindow("{}")));
		assertNull(nextStarted());
		fromPage(() -> page.openChatWindowWithUserID(6));
		assertEquals(6, userIdOf(opened(PostMessageActivity.class)));

		// cateId and name from the JSON become the topic screen's "cateId" and "subject".
		fromPage(() -> assertTrue(page.openForumFromDashboard("{\"cateId\":2,\"name\":\"Relationships\"}")));
		Bundle topic = IntentManagerUtils.getBundleValue(opened(TopicActivity.class));
		assertEquals(2, topic.getInt("cateId"));
		assertEquals("Relationships", topic.getString("subject"));
	}

	@Test
	public void otherSitesOpenOutsideAndTheLocationWaitsForTheUser() {
		WebView web = webViewOf(dashboard(), R.id.activity_dashboard_fragmentContainer);
		page = bridgeOf(web);
		settle();
		fromPage(() -> page.loadURL("http://webapp.example/news"));
		// A same-host URL loads in the web view itself.
		assertEquals("http://webapp.example/news", loadedUrl(web));
		fromPage(() -> page.loadURL("http://elsewhere.example/win"));
		// Another host leaves the loaded URL unchanged and goes to an outside VIEW intent instead.
		assertEquals("http://webapp.example/news", loadedUrl(web));
		assertEquals("http://elsewhere.example/win", nextStarted().getDataString());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// False lets the web view load its own host's pages; true means the client took the URL
		// and started a VIEW intent for it.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://webapp.example/people"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/more"));
		Intent outside = nextStarted();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://elsewhere.example/more", outside.getDataString());

		// Null means the permission callback has not run yet, which is distinct from an answer of
		// false.
		Boolean[] allowed = {null};
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://webapp.example",
				(origin, allow, retain) -> allowed[0] = allow);
		// No answer is given until a dialog button is pressed.
		assertNull(allowed[0]);
		// The negative button denies the location, so the callback reports false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	/** Fragments that the system recreates come back without their callback. */
	@Test
	public void webPartsRecreatedByTheSystemStillWork() {
		signIn("amelia@example.com", "amelia-pass1");
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity host = controller.get();
		// Both fragments get the activity as their callback. After recreate, the fragment manager
		// restores them by tag without it.
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, ShowWebContentFragment.newInstance(host), "plain")
				.add(android.R.id.content, ShowWebContentWithPullRefreshFragment.newInstance(host), "pull").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		controller.recreate();
		// Each restored fragment's web view client must handle page start, navigation and finish
		// without its callback.
		for (String tag : new String[] {"plain", "pull"}) {
			WebView web = (WebView) controller.get().getSupportFragmentManager().findFragmentByTag(tag).getView()
					.findViewById(R.id.fragment_show_web_content_webView);
			WebViewClient client = shadowOf(web).getWebViewClient();
			client.onPageStarted(web, "http://webapp.example/a", null);
			assertFalse(client.shouldOverrideUrlLoading(web, "http://webapp.example/a"));
			client.onPageFinished(web, "http://webapp.example/a");
		}
	}

	@Test
	public void pullRefreshCallsBackAndTheSpinnerFollowsPageLoads() {
		DashboardActivity host = dashboard();
		List<String> calls = new ArrayList<>();
		// Records the callback events in call order so the test can check which arrived and when.
		ShowWebContentFragmentCallback callback = new ShowWebContentFragmentCallback() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
			public void onWebPageStart(WebView view, String url, Bitmap favicon) {
				calls.add("start " + url);
			}
			public void onWebPageLoadResource(WebView view, String url) {
			}
			public void onWebPageFinish(WebView view, String url) {
				calls.add("finish " + url);
			}
			public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
				calls.add("error " + failingUrl);
			}
			public void onCreateViewShowWebContentFragment(View view) {
				calls.add("created");
			}
			public void onResumeShowWebContentFragment() {
			}
			public void onPauseShowWebContentFragment() {
			}
			public void onDestroyShowWebContentFragment() {
			}
			public void onSwipeRefresh() {
				calls.add("pulled");
			}
		};
		ShowWebContentWithPullRefreshFragment fragment = ShowWebContentWithPullRefreshFragment.newInstance(callback);
		host.getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_dashboard_fragmentContainer, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The view-created callback is the first event, fired while the pending transaction runs.
		assertEquals("created", calls.get(0));

		fragment.loadURL("http://webapp.example/news");
		WebView web = fragment.getWebview();
		assertEquals("http://webapp.example/news", loadedUrl(web));
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "http://webapp.example/news", null);
		// The refresh spinner turns on when a page starts and off when it finishes.
		assertTrue(fragment.getSwipeRefreshLayout().isRefreshing());
		client.onPageFinished(web, "http://webapp.example/news");
		assertFalse(fragment.getSwipeRefreshLayout().isRefreshing());
		client.onPageStarted(web, "http://webapp.example/gone", null);
		// An error also stops the spinner, though the page never finished.
		client.onReceivedError(web, -2, "host lookup", "http://webapp.example/gone");
		assertFalse(fragment.getSwipeRefreshLayout().isRefreshing());
		// The fragment's URL list holds two entries after the news page and the failing page.
		assertEquals(2, fragment.getURLList().size());

		// onRefresh forwards the pull to the callback's onSwipeRefresh.
		fragment.onRefresh();
		assertEquals("pulled", calls.get(calls.size() - 1));
	}
}
