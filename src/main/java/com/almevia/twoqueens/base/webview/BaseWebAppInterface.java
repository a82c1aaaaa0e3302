/*
 * Java side of a JavaScript bridge that a page in a WebView calls by name. Each bridge method runs
 * on the WebView's background thread, so anything that touches views or starts a screen is posted
 * to the UI thread through the Activity held in mContext. Requests arrive as JSON strings and are
 * parsed into ids and names. Each then becomes a dialog, a navigation through IntentManagerUtils,
 * or stored authentication data. Subclasses supply loadURL and the four hooks that apply title,
 * subtitle, block and category changes.
 */
package com.almevia.twoqueens.base.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.customview.CircularImageView;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.ImageDownloader;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.WebServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BaseWebAppInterface {
	/**
	 * Upper bound, in seconds, on how long getAuthData holds the calling page while a fresh login
	 * runs.
	 */
	private static final long NEW_TOKEN_WAIT_SECONDS = 30;
	/**
	 * Every bridge call casts this to Activity to reach runOnUiThread, so the interface must be
	 * built with an Activity, not an application context.
	 */
	private Context mContext;

	/** Instantiate the interface and set the context */
	protected BaseWebAppInterface(Context c) {
		mContext = c;
	}

	@JavascriptInterface
	public void showToast(final String message) {
		// A null or empty message shows nothing. The toast is posted to the UI thread because this
		// method runs on the bridge thread.
		if (message != null && message.length() > 0) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupUtils.showToast(mContext, message);
				}
			});
		}
	}

	@JavascriptInterface
	public void setTopBarTitle(String title) {
		if (StringUtils.isStringEmpty(title) == false) {
			// Empty values are dropped here, and the hook is called straight on the bridge thread,
			// so an implementation that changes views must switch threads itself; the next three
			// setters work the same way.
			setTopBarTitleOnJavascriptThread(title);
		}
	}

	@JavascriptInterface
	public void setBlock(String isBlock) {
		if (StringUtils.isStringEmpty(isBlock) == false) {
			setBlockOnJavascriptThread(isBlock);
		}
	}

	@JavascriptInterface
	public void setCurrentCategory(String category) {
		if (StringUtils.isStringEmpty(category) == false) {
			setCurrentCategoryOnJavascriptThread(category);
		}
	}

	@JavascriptInterface
	public void setTopBarSubTitle(String subTitle) {
		if (StringUtils.isStringEmpty(subTitle) == false) {
			setTopBarSubTitleOnJavascriptThread(subTitle);
		}
	}

	@JavascriptInterface
	public void ShowUserProfile(final String userInfo) {
		if (StringUtils.isStringEmpty(userInfo) == false) {
			PopupUtils.showDebugLog("justtest", "userinfo: " + userInfo);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject userInfoObject;
					try {
						// The page must send id, name and thumbnail. If any is missing or of the
						// wrong type, getInt or getString throws, the exception is only printed
						// and no dialog appears.
						userInfoObject = new JSONObject(userInfo);
						final int id = userInfoObject.getInt("id");
						String name = userInfoObject.getString("name");
						String photo = userInfoObject.getString("thumbnail");

						final Dialog dialog = PopupUtils.createDialogTransparent(mContext, R.layout.dialog_user_profile,
								false);
						TextView tvName = (TextView) dialog.findViewById(R.id.dialog_userprofile_tvFullName);
						CircularImageView civPhoto = (CircularImageView) dialog
								.findViewById(R.id.dialog_userprofile_civProfilePicture);
						Button btnSendPrivateMessage = (Button) dialog
								.findViewById(R.id.dialog_userprofile_btnSendPrivateMessage);
						View container = dialog.findViewById(R.id.dialog_userprofile_informationcontainer);

						tvName.setText(name);
						ImageDownloader.loadAvatar(mContext, civPhoto, photo, true);
						// Tapping the name and photo area opens the full profile for id, while the
						// button opens a private chat; both dismiss the dialog after starting the
						// next screen.
						container.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundleValue = new Bundle();
								bundleValue.putInt("user.id", id);
								IntentManagerUtils.goToUserProfileActivity(mContext, bundleValue);
								dialog.dismiss();
							}
						});
						btnSendPrivateMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// This already runs on the UI thread, so the runOnUiThread inside
								// openChatWindowWithUserID runs the navigation at once.
								openChatWindowWithUserID(id);
								dialog.dismiss();
							}
						});
						dialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			PopupUtils.showDebugLog("justtest", "null string");
		}
	}

	@JavascriptInterface
	public void gotoProfile(final String userInfo) {
		if (StringUtils.isStringEmpty(userInfo) == false) {
			PopupUtils.showDebugLog("justtest", "userinfo: " + userInfo);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject userInfoObject;
					try {
						userInfoObject = new JSONObject(userInfo);
						// Only id is read; for input such as {"id":7} the profile screen opens
						// with user.id set to 7.
						final int id = userInfoObject.getInt("id");
						Bundle bundleValue = new Bundle();
						bundleValue.putInt("user.id", id);
						IntentManagerUtils.goToUserProfileActivity(mContext, bundleValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			PopupUtils.showDebugLog("justtest", "null string");
		}
	}
	
	@JavascriptInterface
	public String getAuthData(boolean shouldObtainNewToken) {
		if(shouldObtainNewToken) {
			// The page waits for the new token: the login starts on the UI thread and this bridge
			// thread waits for its end (a cancelled login never ends, hence the bound).
			final CountDownLatch loggedIn = new CountDownLatch(1);
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebServerConnection.loginUsingFacebookAccount(mContext,
							SharedPreferenceUtils.getFacebookAccessToken(mContext), new WebServerConnection.RequestProgressListener() {

								@Override
								public void onStart() {
								}

								@Override
								public void onError(String message, int statusCode) {

								}

								@Override
								public void onCompleted(String loggedInData) {
									SharedPreferenceUtils.storeAuthenticationData(mContext, loggedInData);
									// This releases the bridge thread only after the new data is
									// stored, so the read below sees it. onError leaves the latch
									// untouched, so a failed login also ends only by the timeout.
									loggedIn.countDown();
								}
							});
				}
			});
			try {
				loggedIn.await(NEW_TOKEN_WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// This is read after any wait, so a finished login yields the new data. After a timeout or
		// interruption it is the data stored before, and a missing value becomes an empty string
		// for the page.
		String auth = SharedPreferenceUtils.getAuthenticationData(mContext);
		if (StringUtils.isStringEmpty(auth)) {
			auth = "";
		}
		return auth;
	}
	
	@JavascriptInterface
	public void setAuthData(String strAuth) {
		SharedPreferenceUtils.storeAuthenticationData(mContext, strAuth);
	}
	
	@JavascriptInterface
	public String getCurrentUserData() {
		return SharedPreferenceUtils.getUserInfoJSONFromPref(mContext);
	}

	/**
	 * Reads name, then either data or, when data is absent, the object under type, and picks a
	 * screen by name. JSON without a readable name leaves name empty and nothing happens; a known
	 * name with missing fields ends in a caught JSONException. For example
	 * {"name":"message","data":{"userId":12}} opens the post-message screen with user.id 12.
	 */
	@JavascriptInterface
	public void OpenTab(String object) {
		String name = "";
		JSONObject dataJSON = new JSONObject();
		PopupUtils.showDebugLog("justtest", "OpenTab: object: " + object);
		Bundle bundleValue = new Bundle();
		if (!StringUtils.isStringEmpty(object)) {
			try {
				JSONObject jsonObject = new JSONObject(object);
				name = jsonObject.getString("name");
				if (jsonObject.has("data")) {
					dataJSON = jsonObject.getJSONObject("data");
				} else {
					dataJSON = jsonObject.getJSONObject("type");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!StringUtils.isStringEmpty(name)) {
			if (name.equals("dashboard")) {
				IntentManagerUtils.goToDashboardActivity(mContext, null);
			} else if (name.equals("forum")) {
				if (dataJSON != null) {
					try {
						// The page's forumUrl is treated as a path and appended to a fixed site
						// base before the forum screen receives it as url.
						String url = "http://twoqueens.example" + dataJSON.getString("forumUrl");
						bundleValue.putString("url", url);
						IntentManagerUtils.goToForumActivity(mContext, bundleValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (name.equals("profile")) {
				if (dataJSON != null) {
					try {
						int userID = dataJSON.getInt("userId");
						bundleValue.putInt("user.id", userID);
						IntentManagerUtils.goToUserProfileActivity(mContext, bundleValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (name.equals("message")) {
				if (dataJSON != null) {
					try {
						int userID = dataJSON.getInt("userId");
						bundleValue.putInt("user.id", userID);
						IntentManagerUtils.goToPostMessageActivity(mContext, bundleValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (name.equals("event")) {
				if (dataJSON != null) {
					try {
						String url = dataJSON.getString("url");
						String subject = dataJSON.getString("subject");

						Event event = new Event(subject, url, "0");
						bundleValue.putParcelable("event", event);
						IntentManagerUtils.goToPopupWindowActivity(mContext, bundleValue);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else if (name.equals("login")) {
				// Logging out: every value in the default preferences is cleared and committed
				// before all screens close and the login screen opens.
				SharedPreferenceUtils.getDefaultSharePreferences(mContext).edit().clear().commit();
				IntentManagerUtils.exitAllActivities(mContext);
				IntentManagerUtils.goToLoginManagerActivity(mContext);
			}
		}
	}

	@JavascriptInterface
	public abstract void loadURL(String url);

	@JavascriptInterface
	public void openLink(String url) {
		// Hands any URL to the app that handles ACTION_VIEW for it, with no check of its host.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mContext.startActivity(browserIntent);
	}

	/**
	 * Returns true once userId is parsed and the navigation is posted, before the screen actually
	 * opens; empty input or bad JSON returns false. For {"userId":3} the post-message screen gets
	 * user.id 3.
	 */
	@JavascriptInterface
	public boolean openChatWindow(String data) {
		boolean result = false;
		if (!StringUtils.isStringEmpty(data)) {
			try {
				JSONObject jsonData = new JSONObject(data);
				int userID = jsonData.getInt("userId");
				final Bundle bundle = new Bundle();
				bundle.putInt("user.id", userID);
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IntentManagerUtils.goToPostMessageActivity(mContext, bundle);
					}
				});
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Needs both cateId and name. The topic screen receives name as subject and cateId unchanged,
	 * and the return value follows the same rule as openChatWindow.
	 */
	@JavascriptInterface
	public boolean openForumFromDashboard(String data) {
		boolean result = false;
		if (!StringUtils.isStringEmpty(data)) {
			try {
				JSONObject jsonData = new JSONObject(data);
				final int id = jsonData.getInt("cateId");
				String name = jsonData.getString("name");
				final Bundle bundle = new Bundle();
				bundle.putString("subject", name);
				bundle.putInt("cateId", id);

				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IntentManagerUtils.goToTopicActivity(mContext, bundle);
					}
				});
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * From this class's bridge methods, the four hooks below only ever receive non-empty values,
	 * and they receive them on the bridge thread rather than the UI thread.
	 */
	public abstract void setTopBarTitleOnJavascriptThread(String topbarTitle);

	public abstract void setBlockOnJavascriptThread(String isBlock);

	public abstract void setCurrentCategoryOnJavascriptThread(String category);

	public abstract void setTopBarSubTitleOnJavascriptThread(String subTitle);

	/**
	 * Callable both from the page with a plain number and from the profile dialog's button. The
	 * Bundle is built before posting, so the Runnable only starts the screen.
	 */
	@JavascriptInterface
	public void openChatWindowWithUserID(int userID) {
		final Bundle bundle = new Bundle();
		bundle.putInt("user.id", userID);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IntentManagerUtils.goToPostMessageActivity(mContext, bundle);
			}
		});
	}
}
