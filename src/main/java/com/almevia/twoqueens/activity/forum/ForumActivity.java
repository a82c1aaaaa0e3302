/*
 * Hosts the forum tab. On create it fetches the category list with a GET request carrying the
 * stored authentication token. The JSON reply is turned into Category objects and handed to a
 * GridviewForumFragment in the body container. The task callbacks own a cancellable progress
 * dialog. An empty reply, a parse failure or cancelling the dialog closes the screen. The
 * new-topic button opens TopicActivity with the form URL and hidePlus set. The web-content
 * callbacks keep the back and new-topic buttons in step with the page the WebView shows.
 */
package com.almevia.twoqueens.activity.forum;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.fragment.forum.GridviewForumFragment;
import com.almevia.twoqueens.model.Category;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.almevia.twoqueens.utilities.WebServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends TabBarActivity implements
		ShowWebContentFragmentCallback, View.OnClickListener,
		WebServerConnection.GETRequestTaskCallback {
	private TextView tvTopBarTitle;
	private ImageButton btnBack, btnNewTopic;
	private String urlFromIntent = "";
	private String forumID = "";
	private TransparentProgressDialog progress;
	private ShowWebContentFragment showWebContentFragment;
	/**
	 * Built from the parsed categories in onGETRequestTaskPostExecute.
	 */
	private GridviewForumFragment forumFragment;
	/**
	 * Kept so onDestroy and the dialog's cancel listener can stop the request.
	 */
	private WebServerConnection.GETRequestTask getCategoryInfoTask;

	@Override
	public String getActivityClassName() {
		return ForumActivity.class.getSimpleName();
	}

	@Override
	public int getLayoutResourceForBodyContent() {
		return R.layout.activity_forum;
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// An intent without a URL, or arriving before a web fragment exists, is ignored.
		final String url = getURLFromIntent(intent);
		if (!StringUtils.isStringEmpty(url) && showWebContentFragment != null) {
			showWebContentFragment.loadURL(url);
		}
	}

	/**
	 * Returns null when the intent has no bundle or the bundle has no "url".
	 */
	private String getURLFromIntent(Intent intent) {
		String url = null;
		final Bundle bundle = IntentManagerUtils.getBundleValue(intent);
		if (bundle != null) {
			url = bundle.getString("url");
		}
		return url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getReferencesToViews();
		setListener();
		setupPage();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isQuit = false;
		if (!super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				doBackEvent();
				isQuit = true;
			}
		}
		return isQuit;
	}

	public void doBackEvent() {
		finish();
	}

	private void getReferencesToViews() {
		tvTopBarTitle = (TextView) findViewById(R.id.activity_forum_tvTopBarTitle);
		btnBack = (ImageButton) findViewById(R.id.activity_forum_btnBack);
		btnNewTopic = (ImageButton) findViewById(R.id.activity_forum_btnAdd);
		progress = new TransparentProgressDialog(this, R.drawable.ic_custom_loading1);
	}

	private void setListener() {

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackEvent();
			}
		});
		btnNewTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hidePlus makes TopicActivity hide its own plus button, since it opens directly
				// on the form.
				final Bundle bundle = new Bundle();
				bundle.putString("url",
						"http://forum.example/topic/new");
				bundle.putBoolean("hidePlus", true);
				// The click already runs on the UI thread, so this Runnable runs at once.
				runOnUiThread(new Runnable() {
					public void run() {
						IntentManagerUtils.goToTopicActivity(ForumActivity.this, bundle);
					};
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a request still running would answer a closed screen
		if (getCategoryInfoTask != null) {
			getCategoryInfoTask.cancel(true);
		}
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	private void setupPage() {
		// Stored so onCreateViewShowWebContentFragment can choose between this URL and the
		// category page.
		urlFromIntent = getURLFromIntent(getIntent());
		String token = SharedPreferenceUtils
				.getAuthenticationToken(ForumActivity.this);
		getCategoryInfoTask = new WebServerConnection.GETRequestTask(ForumActivity.this, token, this);
		// The reply arrives in onGETRequestTaskPostExecute, or in onGETRequestTaskError on
		// failure.
		getCategoryInfoTask
				.execute("http://forum.example/api/category");
		// Back starts hidden; the page callbacks show it once there is somewhere to go back to.
		CommonUtilities.setViewInvisible(btnBack);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public void onCreateViewShowWebContentFragment(View v) {
		progress.show();
		// With a URL both buttons are shown; on the default category page only new-topic is shown.
		if (!StringUtils.isStringEmpty(urlFromIntent)) {
			showWebContentFragment.loadURL(urlFromIntent);
			CommonUtilities.setViewVisible(btnBack);
			CommonUtilities.setViewVisible(btnNewTopic);
		} else {
			showWebContentFragment
					.loadURL("http://forum.example/category");
			CommonUtilities.setViewVisible(btnNewTopic);
		}
		 this.showWebContentFragment
		 .getWebview()
		 .addJavascriptInterface(new WebAppInterface(this), "Android");
	}

	@Override
	public void onResumeShowWebContentFragment() {
		this.showWebContentFragment.getWebview().onResume();
	}

	@Override
	public void onPauseShowWebContentFragment() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		this.showWebContentFragment.getWebview().onPause();
	}

	@Override
	public void onDestroyShowWebContentFragment() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		this.showWebContentFragment.destroyWebView(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onWebPageStart(WebView view, String url, Bitmap icon) {

	}

	@Override
	public void onWebPageFinish(WebView view, String url) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		// Any page other than the category list shows Back.
		if(!url.equals("http://forum.example/category")){
			CommonUtilities.setViewVisible(btnBack);
		}
		// contains() also matches the form URL with a query such as "?cid=7", so new-topic is
		// hidden there too.
		if(url.contains("http://forum.example/topic/new")){
			CommonUtilities.setViewInvisible(btnNewTopic);
		}else{
			CommonUtilities.setViewVisible(btnNewTopic);
		}
	}

	@Override
	public void onPageError(WebView view, int errorCode, String description,
			String failingUrl) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	public void onWebPageLoadResource(WebView view, String url) {

		// Runs on each resource load, so Back follows whether the WebView has history.
		if (view != null && view.canGoBack()) {
			CommonUtilities.setViewVisible(btnBack);
		} else {
			CommonUtilities.setViewInvisible(btnBack);
		}
	}

	public class WebAppInterface extends BaseWebAppInterface {
		public WebAppInterface(Context c) {
			super(c);
		}

		@Override
		@JavascriptInterface
		public void loadURL(String url) {
			showWebContentFragment.loadURLFromPage(url);
		}

		@Override
		public void setCurrentCategoryOnJavascriptThread(String category) {
			runOnUiThread(new Runnable() {
				public void run() {
					forumID = category;
				};
			});
		}

		@Override
		public void setTopBarTitleOnJavascriptThread(final String title) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Shorten long titles so they fit in the top bar
					String subject=title;
					if(title.length()>20){
						subject=title.substring(0, 17)+"...";
					}
					tvTopBarTitle.setText(subject);
				};
			});
		}

		@Override
		public void setTopBarSubTitleOnJavascriptThread(String subTitle) {

		}

		@Override
		public void setBlockOnJavascriptThread(String isBlock) {

		}

	}

	@Override
	public void onGETRequestTaskPreExecute() {
		// Replaces the dialog made in getReferencesToViews with a new one for the request.
		progress = new TransparentProgressDialog(this,
				R.drawable.ic_custom_loading1);
		progress.show();
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				// Cancels and finishes only once; a task that is already cancelled leaves the
				// screen open.
				if (getCategoryInfoTask != null && !getCategoryInfoTask.isCancelled()) {
					getCategoryInfoTask.cancel(true);
					finish();
				}
			}
		});
	}

	@Override
	public void onGETRequestTaskError(String errorMess, int errorCode) {

	}

	@Override
	public void onGETRequestTaskPostExecute(String resultJSON) {
		// An empty reply or invalid JSON closes the screen; either way the dialog is dismissed
		// after.
		if (!StringUtils.isStringEmpty(resultJSON)) {
			try {
				JSONArray jsonArray = new JSONArray(resultJSON);
				Category[] categories = new Category[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					String image=obj.getString("icon");
					// The icon's file name is the last path segment
					String[] list=image.split("/");
					String picName=list[list.length-1];
					// Each Category gets the id, the name, the file name and the full icon string,
					// in that order.
					Category category = new Category(obj.getString("id"),
							obj.getString("name"),picName,
							obj.getString("icon"));
					categories[i] = category;
				}
				forumFragment = GridviewForumFragment.newInstance(categories);
				// commitAllowingStateLoss lets the grid be installed even if the reply lands after
				// state was saved.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.activity_forum_fragmentContainer,
								forumFragment).commitAllowingStateLoss();
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}
		} else {
			finish();
		}
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	public void onSwipeRefresh() {

	}
}
