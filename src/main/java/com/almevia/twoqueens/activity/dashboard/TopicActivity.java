/*
 * Shows one forum page, either a topic or the new-topic form, inside a web content fragment.
 * onCreate reads a category id, subject, URL and hide flag from the launching bundle, and closes
 * with a toast when neither an id nor a URL is given. Otherwise it wires the views and attaches
 * the fragment. The fragment then calls back into onCreateViewShowWebContentFragment, which loads
 * the page and registers WebAppInterface as "Android". Page scripts use that bridge to set the top
 * bar title and the forumID that the new-topic button reads. Back always returns to ForumActivity.
 */
package com.almevia.twoqueens.activity.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;

public class TopicActivity extends BaseActivity implements ShowWebContentFragmentCallback,
		View.OnClickListener {
	private TextView tvTopBarTitle;
	private ImageButton btnBack, btnNewTopic;
	/**
	 * When non-empty, this URL wins over the subject and cateId path when the first page loads.
	 */
	private String urlFromIntent = "";
	/**
	 * Filled in by page script through setCurrentCategoryOnJavascriptThread; while it stays empty,
	 * the new-topic URL gets no cid query.
	 */
	private String forumID = "";
	/**
	 * -1 means no category was passed; with an empty URL too, the activity closes in onCreate.
	 */
	private int cateId = -1;
	private String subject = "";
	/**
	 * ForumActivity sets this to true when it opens the new-topic form, so the plus button is
	 * hidden from the start.
	 */
	private boolean hidePlus=false;
	private TransparentProgressDialog progress;
	private ShowWebContentFragment showWebContentFragment;

	private int getLayoutResource() {
		return R.layout.activity_topic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		final Bundle bundle = IntentManagerUtils.getBundleValue(getIntent());
		if (bundle != null) {
			cateId = bundle.getInt("cateId", -1);
			subject = bundle.getString("subject");
			urlFromIntent = bundle.getString("url");
			hidePlus=bundle.getBoolean("hidePlus");
		}
		// A null bundle leaves cateId at -1 and the URL at "", so it also lands here; finish()
		// returns before any fragment is created.
		if (cateId == -1
				&& (urlFromIntent == null || urlFromIntent.length() <= 0)) {
			PopupUtils.showToast(this, R.string.conversation_not_exist);
			finish();
		} else {
			getReferencesToViews();
			setListener();
			setupPage();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isQuit = false;
		// Returns true only when the base class did not consume the key and it is Back, so Back
		// always goes through doBackEvent.
		if (!super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				doBackEvent();
				isQuit = true;
			}
		}
		return isQuit;
	}

	/**
	 * The empty bundle carries no "url", so ForumActivity gets no specific page to navigate to.
	 */
	public void doBackEvent() {
		final Bundle bundle = new Bundle();
		IntentManagerUtils.goToForumActivity(this, bundle);
		finish();
	}

	private void getReferencesToViews() {
		tvTopBarTitle = (TextView) findViewById(R.id.activity_topic_tvTopBarTitle);
		btnBack = (ImageButton) findViewById(R.id.activity_topic_btnBack);
		btnNewTopic = (ImageButton) findViewById(R.id.activity_topic_btnAdd);
		if(hidePlus){
			CommonUtilities.setViewInvisible(btnNewTopic);
		}
		// Shown once the fragment view exists; dismissed on page finish, page error or fragment
		// pause.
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
				// Example: with forumID "7" the form loads with "?cid=7" appended; with an empty
				// forumID no query is added.
				if(showWebContentFragment!=null){
					String cid="";
					if(!StringUtils.isStringEmpty(forumID)){
						cid="?cid="+forumID;
					}
					showWebContentFragment
							.loadURL("http://forum.example/topic/new"+cid);
				}
				// Hidden after any click, even when the fragment is null, so the form can't be
				// opened twice.
				CommonUtilities.setViewInvisible(btnNewTopic);
			}
		});
	}

	private void setupPage() {
		showWebContentFragment = ShowWebContentFragment
				.newInstance(this);
		// commitAllowingStateLoss lets the replace go through even if state was already saved; the
		// fragment later drives the lifecycle callbacks below.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_topic_fragmentContainer,
						showWebContentFragment).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (showWebContentFragment == null) {
			PopupUtils.showDebugLog("destroyWebview", "TopicActivity null");
		}
	}

	@Override
	public void onCreateViewShowWebContentFragment(View v) {
		progress.show();
		// Without a URL, the path is built as subject then cateId.
		if (!StringUtils.isStringEmpty(urlFromIntent)) {
			showWebContentFragment.loadURL(urlFromIntent);
		} else {
			showWebContentFragment
					.loadURL("http://forum.example/"+ subject +"/"+ cateId);
		}

		// The bridge is added right after loadURL, so the page's scripts reach WebAppInterface
		// under the name "Android".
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
	}

	@Override
	public void onDestroyShowWebContentFragment() {
		this.showWebContentFragment.destroyWebView(this);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every link itself.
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
		if(!url.equals("http://forum.example/category")){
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

	}

	/**
	 * Its methods are called from page script off the UI thread, so those that touch fields or
	 * views post their work with runOnUiThread.
	 */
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
			// Writing forumID on the UI thread keeps it in step with the click handler that reads
			// it.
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
					// Example: a 25-character title becomes its first 17 characters plus "...", 20
					// in all; a title of exactly 20 is shown as is.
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
	public void onSwipeRefresh() {

	}
}
