package com.almevia.twoqueens.activity.popupwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.model.Event;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;

/**
 * Shows one Event's web page in a ShowWebContentFragment with a title bar, a back button and a
 * button that opens the page in an external browser. setupPage reads the "event" parcelable from
 * the intent bundle and finishes the activity when either is missing; otherwise the subject
 * becomes the title, the fragment is attached, and the stored event for the event's forum ID is
 * removed from shared preferences. When the fragment reports its view, the event's URL is loaded
 * with the "Android" bridge registered, and a progress dialog covers the load until the page
 * finishes, fails or pauses. Pausing and destroying the activity both release the fragment's
 * WebView.
 */
public class PopupWindowActivity extends BaseActivity implements
		ShowWebContentFragmentCallback {
	private ImageButton btnBack;
	private TextView tvSubject;
	private ShowWebContentFragment showWebContentFragment;
	private TransparentProgressDialog progress;
	private ImageButton btnBrowser;
	/**
	 * Set by setupPage and non-null whenever the fragment exists, because the fragment is only
	 * created after this is checked; the page load and the browser button both read its URL.
	 */
	private Event currentEvent;

	public int getResourceLayout() {
		return R.layout.activity_popupwindow;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity sets its own content view before looking up views, because findViewById
		// needs the layout to be inflated first.
		setContentView(getResourceLayout());
		getReferencesToView();
		setListener();
		setupPage();

	}

	private void getReferencesToView() {
		btnBack = (ImageButton) findViewById(R.id.activity_popupwindow_btnBack);
		tvSubject = (TextView) findViewById(R.id.activity_popupwindow_tvTopBarTitle);
		progress = new TransparentProgressDialog(this,
				R.drawable.ic_custom_loading1);
		btnBrowser = (ImageButton) findViewById(R.id.activity_popupwindow_btnBrowser);
	}

	private void setListener() {
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showWebContentFragment.getWebview().destroy();
				finish();
			}
		});
		btnBrowser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// before the page has loaded, the event's own url
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.getSafeString(
						showWebContentFragment.getWebview().getUrl(), currentEvent.getUrl())));
				startActivity(browserIntent);

			}
		});
	}

	private void setupPage() {
		// Both missing inputs (no bundle, or a bundle without an "event") close the screen before
		// any fragment is created.
		Bundle bundle = IntentManagerUtils.getBundleValue(getIntent());
		if (bundle != null) {
			currentEvent = bundle.getParcelable("event");
			if (currentEvent != null) {
				showCurrentEventContent();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	private void showCurrentEventContent() {
		String subject = StringUtils.getSafeString(currentEvent.getSubject(),
				"");
		// Long subjects are cut to 20 characters in total: a 25-character subject keeps its first
		// 17 characters plus "...", while one of exactly 20 is shown whole.
		if (subject.length() > 20) {
			subject = subject.substring(0, 17) + "...";
		}
		tvSubject.setText(subject);
		showWebContentFragment = ShowWebContentFragment.newInstance(this);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_popupwindow_webfragmentcontainer,
						showWebContentFragment).commitAllowingStateLoss();
		// The stored entry for this event's forum ID is cleared as soon as the event is displayed.
		SharedPreferenceUtils.removeEvent(this, currentEvent.getForumID());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean needHandled = false;
		// Back walks the WebView history first and closes the activity only when there is no
		// earlier page.
		if (!super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (showWebContentFragment.canGoBack()) {
					showWebContentFragment.goBack();
				} else {
					finish();
				}
				needHandled = true;
			}
		}

		return needHandled;
	}

	/** Start ShowWebContentFragmentCallback **/
	@Override
	public void onCreateViewShowWebContentFragment(View view) {
		progress.show();
		// The page URL comes from the parcelled event, and the bridge is registered as "Android"
		// for the page's calls back into WebAppInterface.
		showWebContentFragment.loadURL(currentEvent.getUrl());
		showWebContentFragment.getWebview().addJavascriptInterface(
				new WebAppInterface(this), "Android");

	}

	@Override
	public void onResumeShowWebContentFragment() {
		showWebContentFragment.getWebview().onResume();
	}

	@Override
	public void onPauseShowWebContentFragment() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		showWebContentFragment.getWebview().onPause();

	}

	@Override
	public void onDestroyShowWebContentFragment() {
		showWebContentFragment.destroyWebView(this);

	}

	/** End ShowWebContentFragmentCallback **/

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView follow every link itself.
		return false;
	}

	@Override
	public void onSwipeRefresh() {
	}

	@Override
	public void onWebPageStart(WebView view, String url, Bitmap favicon) {
	}

	@Override
	public void onWebPageLoadResource(WebView view, String url) {

	}

	@Override
	public void onWebPageFinish(WebView view, String url) {

		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	@Override
	public void onPageError(WebView view, int errorCode, String description,
			String failingUrl) {
		if (progress != null && progress.isShowing())
			progress.dismiss();
	}

	/** Start WebappInterface **/
	public class WebAppInterface extends BaseWebAppInterface {

		protected WebAppInterface(Context c) {
			super(c);
		}

		@Override
		public void setTopBarTitleOnJavascriptThread(final String title) {
			// Titles sent by the page arrive off the UI thread, so they are posted to it and cut
			// with the same rule as the subject: more than 20 characters becomes the first 17 plus
			// "...".
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String subject = title;
					if (title.length() > 20) {
						subject = title.substring(0, 17) + "...";
					}
					tvSubject.setText(subject);
				}
			});
		}

		@Override
		public void setCurrentCategoryOnJavascriptThread(final String category) {

		}

		@Override
		public void setTopBarSubTitleOnJavascriptThread(String subTitle) {

		}

		@Override
		@JavascriptInterface
		public void loadURL(String url) {
			// Exposed to the page as Android.loadURL(url) and handed to the fragment to load.
			showWebContentFragment.loadURLFromPage(url);
		}

		@Override
		public void setBlockOnJavascriptThread(String isBlock) {

		}

	}

	/** End WebappInterface **/
	@Override
	protected void onPause() {
		super.onPause();
		// The fragment's WebView is released on every pause and again on destroy; when the
		// fragment was never created because setupPage finished early, only a debug log is
		// written.
		if (showWebContentFragment != null) {
			showWebContentFragment.destroyWebView(this);
		} else {
			PopupUtils.showDebugLog("destroyWebview", "SettingActivity null");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (showWebContentFragment != null) {
			showWebContentFragment.destroyWebView(this);
		} else {
			PopupUtils.showDebugLog("destroyWebview", "SettingActivity null");
		}
	}

	
}
