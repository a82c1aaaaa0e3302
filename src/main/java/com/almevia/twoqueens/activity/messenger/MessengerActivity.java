/*
 * Runs the messenger screen as a web page inside a ShowWebContentFragment, with a native top bar
 * (back, title, search, refresh) that drives the page by calling its JavaScript functions through
 * loadUrl("javascript:..."). onCreate looks up views, wires listeners and only then attaches the
 * fragment, so the listeners reach the fragment through a field that setupPage fills. Once the
 * fragment reports its view, the activity shows a progress dialog, loads the page and registers
 * the "Android" bridge; the dialog is dismissed on page finish, page error or pause. The page
 * calls back through the bridge to set the title or load another URL, and back presses walk the
 * web history before closing the activity.
 */
package com.almevia.twoqueens.activity.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;

import java.lang.reflect.Field;

public class MessengerActivity extends TabBarActivity implements ShowWebContentFragmentCallback {
	private ImageButton btnBack;
	private TransparentProgressDialog progress;
	private TextView tvTopBarTitle;
	/**
	 * Null until setupPage runs, yet the refresh, search and fragment callbacks dereference it
	 * without a check, so they rely on onCreate having finished first.
	 */
	private ShowWebContentFragment recentListFragment;
	private SearchView searchView;
	private FrameLayout backContainer, titleContainer, holderContainer;
	private ImageButton btnRefresh;

	@Override
	public int getLayoutResourceForBodyContent() {
		return R.layout.activity_messenger;
	}

	@Override
	public String getActivityClassName() {
		return MessengerActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getReferencesToViews();
		setListener();
		setupPage();
	}

	private void getReferencesToViews() {
		backContainer = (FrameLayout) findViewById(R.id.activity_messenger_backButtonContainer);
		titleContainer = (FrameLayout) findViewById(R.id.activity_messenger_titlecontainer);
		holderContainer = (FrameLayout) findViewById(R.id.activity_messenger_placeholder);
		tvTopBarTitle = (TextView) findViewById(R.id.activity_messenger_tvTopBarTitle);
		btnBack = (ImageButton) findViewById(R.id.activity_messenger_btnBack);
		searchView = (SearchView) findViewById(R.id.activity_messenger_searchView);
		btnRefresh = (ImageButton) findViewById(R.id.activity_messenger_btnRefresh);
		progress = new TransparentProgressDialog(this,
				R.drawable.ic_custom_loading1);

		// Restyle the SearchView's icons, text field and background through its private members
		try {
			// The private fields are looked up by name, and a missing name throws
			// NoSuchFieldException straight to the catch, which skips every restyling step after
			// it.
			Field searchField = SearchView.class.getDeclaredField("mSearchButton");
			searchField.setAccessible(true);
			ImageView searchButton = (ImageView) searchField.get(searchView);
			searchButton.setImageResource(R.drawable.ic_search_dark);

			Field closeField = SearchView.class.getDeclaredField("mCloseButton");
			closeField.setAccessible(true);
			ImageView closeButton = (ImageView) closeField.get(searchView);
			closeButton.setImageResource(R.drawable.ic_clear_dark);

			// A fully qualified "android:id/..." name with null type and package resolves to the
			// framework's own id, or to 0 when no such resource exists.
			int searchTextId = searchView.getContext().getResources()
					.getIdentifier("android:id/search_src_text", null, null);

			EditText txtSearch = ((EditText) searchView
					.findViewById(searchTextId));
			txtSearch.setHint(getResources().getString(R.string.search_hint));
			txtSearch.setHintTextColor(Color.LTGRAY);
			txtSearch.setTextColor(Color.WHITE);

			int searchPlateId = searchView
					.getContext()
					.getResources()
					.getIdentifier("android:id/search_plate", null,
							null);

			View searchPlate = searchView.findViewById(searchPlateId);
			searchPlate
					.setBackgroundResource(R.drawable.texfield_searchview_holo_light);
		} catch (NoSuchFieldException nsfe) {
		} catch (IllegalAccessException iae) {
		}
	}

	/** Escapes text for use inside a single-quoted JavaScript string literal **/
	private static String escapeJs(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added by the later replacements are not
		// doubled again; for example, it's becomes it\'s, and a line break becomes the two
		// characters \n.
		return text.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	private void setListener() {
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doBackEvent();
			}
		});

		btnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the loaded page to reload its messages by calling its refreshMessage()
				// function.
				recentListFragment.getWebview()
						.loadUrl("javascript:refreshMessage()");
			}
		});
		// Expanding the search hides the back, title and placeholder containers and stretches the
		// search view across the full width; the close listener below restores them and the
		// left-aligned, wrap-content size.
		searchView.setOnSearchClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backContainer.setVisibility(View.INVISIBLE);
				titleContainer.setVisibility(View.INVISIBLE);
				holderContainer.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				searchView.setLayoutParams(layoutParams);
			}
		});
		searchView.setOnCloseListener(new OnCloseListener() {

			@Override
			public boolean onClose() {
				backContainer.setVisibility(View.VISIBLE);
				titleContainer.setVisibility(View.VISIBLE);
				holderContainer.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				searchView.setLayoutParams(layoutParams);
				// Returning false keeps SearchView's default close handling, so it still clears
				// and collapses itself.
				return false;
			}
		});
		// Every keystroke and the final submit send the current text to the page's search()
		// function, escaped so quotes and line breaks cannot end the JavaScript string early;
		// returning false leaves SearchView's own handling in place.
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				recentListFragment.getWebview().loadUrl(
						"javascript:search('" + escapeJs(query) + "')");
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				recentListFragment.getWebview().loadUrl(
						"javascript:search('" + escapeJs(newText) + "')");
				return false;
			}
		});
	}

	private void setupPage() {
		// Passing this activity as the callback is what later triggers
		// onCreateViewShowWebContentFragment and the other lifecycle methods below;
		// commitAllowingStateLoss lets the commit go through even after the activity state has
		// been saved.
		recentListFragment = ShowWebContentFragment.newInstance(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_messenger_fragmentContainer, recentListFragment)
				.commitAllowingStateLoss();
		// The on-screen back button is hidden on this screen, but the hardware back key still
		// reaches doBackEvent through onKeyDown.
		btnBack.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean needHandled = false;

		// The superclass gets the first chance at every key; only when it declines does the back
		// key get handled here and reported as consumed.
		if (!super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				doBackEvent();
				needHandled = true;
			}
		}
		return needHandled;
	}

	private void doBackEvent() {
		
			// Steps back in the WebView's history while it has any, and closes the activity only
			// when there is nothing left to go back to.
			if (recentListFragment != null && recentListFragment.canGoBack()) {
				recentListFragment.goBack();
			} else {
				finish();
			}
	}

	/** Start ShowWebContentFragmentCallback **/
	@Override
	public void onCreateViewShowWebContentFragment(View view) {
		// The dialog shown here stays up until onWebPageFinish, onPageError or
		// onPauseShowWebContentFragment dismisses it.
		progress.show();
		recentListFragment.loadURL("https://app.example/message");
		recentListFragment.getWebview().addJavascriptInterface(new WebAppInterface(this),
				"Android");

	}

	@Override
	public void onResumeShowWebContentFragment() {
		Log.d("devtag","resume");
		recentListFragment.getWebview().onResume();
		// Every time the fragment resumes, the page's autoRefreshMessage() function is called, so
		// returning to the screen refreshes the message list.
		recentListFragment.getWebview().loadUrl(
				"javascript:autoRefreshMessage()");
	}

	@Override
	public void onPauseShowWebContentFragment() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		recentListFragment.getWebview().onPause();

	}

	@Override
	public void onDestroyShowWebContentFragment() {
		recentListFragment.destroyWebView(this);

	}

	/** End ShowWebContentFragmentCallback **/

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load every URL itself rather than handing any of them
		// off.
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
		if (progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Start WebappInterface
	 */
	public class WebAppInterface extends BaseWebAppInterface {

		protected WebAppInterface(Context c) {
			super(c);
		}

		@Override
		public void setTopBarTitleOnJavascriptThread(final String title) {
			// Bridge methods are called off the UI thread, so the title change is posted to the UI
			// thread before touching the TextView.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					tvTopBarTitle.setText(title);
				}
			});
		}

		@Override
		public void setCurrentCategoryOnJavascriptThread(String category) {

		}

		@Override
		public void setTopBarSubTitleOnJavascriptThread(String subTitle) {

		}

		@Override
		@JavascriptInterface
		public void loadURL(String url) {
			// Exposed to the page as Android.loadURL(url); the fragment does the actual loading.
			recentListFragment.loadURLFromPage(url);
		}

		@Override
		public void setBlockOnJavascriptThread(String isBlock) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
