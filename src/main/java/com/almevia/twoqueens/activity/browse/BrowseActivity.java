/*
 * Shows a browse web page inside a ShowWebContentFragment, under a native top bar with a back
 * button and a SearchView whose queries are passed into the page as JavaScript calls. onCreate
 * finds the views, wires the listeners, then attaches the fragment. The fragment reports back
 * through ShowWebContentFragmentCallback once its view exists, and only then is the page loaded
 * and the "Android" bridge registered. Back presses walk the web history first and finish the
 * activity only when no history is left. A loading dialog is shown when the page load starts and
 * is dismissed on finish, on error or when the fragment pauses.
 */
package com.almevia.twoqueens.activity.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;

import org.json.JSONObject;

import java.lang.reflect.Field;

@SuppressLint("JavascriptInterface")
public class BrowseActivity extends TabBarActivity implements ShowWebContentFragmentCallback
{
	/**
	 * Shown in onCreateViewShowWebContentFragment and dismissed by page finish, page error or
	 * fragment pause; every dismiss path checks isShowing first.
	 */
	private TransparentProgressDialog	progress;
	private FrameLayout titleContainer;
	private FrameLayout backContainer;
	/**
	 * Hidden together with the back and title containers while the search field is expanded, and
	 * shown again on close.
	 */
	private FrameLayout holderContainer;
	private ImageButton		btnBack;
	/**
	 * Assigned in setupPage, which runs after setListener, so the listeners below rely on user
	 * input arriving only after onCreate has returned.
	 */
	private ShowWebContentFragment	showWebContentFragment;
	private SearchView				searchView;

	@Override
	public int getLayoutResourceForBodyContent()
	{
		return R.layout.activity_browse;
	}

	@Override
	public String getActivityClassName()
	{
		return BrowseActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getReferencesToViews();
		setListener();
		setupPage();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void getReferencesToViews()
	{
		backContainer = (FrameLayout) findViewById(R.id.activity_browse_backButtonContainer);
		titleContainer = (FrameLayout) findViewById(R.id.activity_browse_titlecontainer);
		holderContainer = (FrameLayout) findViewById(R.id.activity_browse_placeholder);
		btnBack = (ImageButton) findViewById(R.id.activity_browse_btnBack);
		progress = new TransparentProgressDialog(this, R.drawable.ic_custom_loading1);
		
		searchView = (SearchView) findViewById(R.id.activity_browse_searchView);
		
		try
		{
			// Get SearchView mSearchButton's ImageView
			Field searchField = SearchView.class.getDeclaredField("mSearchButton");
			// Reflection is needed because these SearchView fields are private. If a field is
			// absent, the catch skips the whole rest of the block, so the text and plate styling
			// below are skipped too.
			searchField.setAccessible(true);
			ImageView mSearchButton = (ImageView) searchField.get(searchView);
			mSearchButton.setImageResource(R.drawable.ic_search_dark);

			// Get SearchView mCloseButton's ImageView
			Field closeField = SearchView.class.getDeclaredField("mCloseButton");
			closeField.setAccessible(true);
			ImageView mCloseButton = (ImageView) closeField.get(searchView);
			mCloseButton.setImageResource(R.drawable.ic_clear_dark);
			
			// Get SearchViews edittext
			int searchTextID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			// The fully qualified "android:id/..." name resolves the framework's own id for the
			// search text field, which is then looked up inside searchView.
			EditText txtSearch = ((EditText) searchView.findViewById(searchTextID));
			txtSearch.setHint(getResources().getString(R.string.search_hint));
			txtSearch.setHintTextColor(Color.LTGRAY);
			txtSearch.setTextColor(Color.WHITE);
			
			// The plate is the background strip behind the text field, found the same way by its
			// framework id.
			int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View searchPlate = searchView.findViewById(searchPlateId);
			searchPlate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);
		}
		catch (NoSuchFieldException e)
		{}
		catch (IllegalAccessException e)
		{}
		
	}

	private void setListener()
	{
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doBackEvent();
			}
		});
		// Expanding search hides the other top-bar containers and stretches the SearchView to full
		// width. onClose reverses both changes.
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backContainer.setVisibility(View.INVISIBLE);
				titleContainer.setVisibility(View.INVISIBLE);
				holderContainer.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				searchView.setLayoutParams(params);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				backContainer.setVisibility(View.VISIBLE);
				titleContainer.setVisibility(View.VISIBLE);
				holderContainer.setVisibility(View.VISIBLE);
				// Restores the collapsed layout: content-sized and pinned to the parent's right
				// edge.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				searchView.setLayoutParams(params);
				// Tells the page to drop its search state. Returning false lets SearchView carry
				// out its default collapse.
				showWebContentFragment.getWebview().loadUrl("javascript:closeSearchOnBrowse()");
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Quote the query as a JavaScript string literal
				showWebContentFragment.getWebview().loadUrl("javascript:searchOnBrowse(" + JSONObject.quote(query) + ")");
				// JSONObject.quote wraps the text in quotes and escapes it, so a query of a"b
				// produces searchOnBrowse("a\"b"). Returning false keeps SearchView's default
				// submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Live search starts at three characters: "ab" sends nothing, while "abc" sends
				// searchOnBrowse("abc"). Clearing the field to empty closes the search. Lengths
				// 1–2 leave whatever the page last showed.
				if (newText.length() >= 3)
				{
					showWebContentFragment.getWebview().loadUrl("javascript:searchOnBrowse(" + JSONObject.quote(newText) + ")");
				}
				else if (newText.length() == 0)
				{
					showWebContentFragment.getWebview().loadUrl("javascript:closeSearchOnBrowse()");
				}
				return false;
			}
		});
	}

	private void setupPage()
	{
		// newInstance(this) registers this activity as the fragment's callback.
		// commitAllowingStateLoss lets the commit go ahead even after the state has been saved.
		showWebContentFragment = ShowWebContentFragment.newInstance(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_browse_fragmentContainer, showWebContentFragment).commitAllowingStateLoss();
	}

	// prevent class implicitly calling finish
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key that super does not handle, not only Back, runs the back logic and is reported
		// as consumed.
		boolean handled = false;
		if (!super.onKeyDown(keyCode, event))
		{
			doBackEvent();
			handled = true;
		}
		return handled;
	}

	/**
	 * The null check covers a back press before setupPage has created the fragment.
	 */
	private void doBackEvent()
	{
		/** if webview can go back from current page, so do that thing */
		if (showWebContentFragment != null && showWebContentFragment.canGoBack())
		{
			showWebContentFragment.goBack();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onCreateViewShowWebContentFragment(View v)
	{
		// Dismissed by onWebPageFinish or onPageError once the first load settles.
		progress.show();
		showWebContentFragment.loadURL("http://webapp.example/browse");
		// Exposes WebAppInterface to page scripts under the name "Android", in the same callback
		// that starts the load.
		showWebContentFragment.getWebview().addJavascriptInterface(new WebAppInterface(this), "Android");
	}

	@Override
	public void onResumeShowWebContentFragment()
	{
		showWebContentFragment.getWebview().onResume();
	}

	@Override
	public void onPauseShowWebContentFragment()
	{
		if (progress != null)
		{
			if (progress.isShowing())
			{
				progress.dismiss();
			}
		}
		showWebContentFragment.getWebview().onPause();
	}

	@Override
	public void onDestroyShowWebContentFragment()
	{
		showWebContentFragment.destroyWebView(this);
	}

	/**
	 * An inner class, so it reaches the activity's fragment directly. The title, subtitle,
	 * category and block overrides are empty, so this screen does nothing with those values.
	 */
	public class WebAppInterface extends BaseWebAppInterface
	{
		protected WebAppInterface(Context context)
		{
			super(context);
		}

		/**
		 * Load a URL requested by the web page
		 */
		@Override
		@JavascriptInterface
		public void loadURL(String url)
		{
			// Routes a page-requested URL back through the fragment's own loader.
			showWebContentFragment.loadURLFromPage(url);
		}

		@Override
		public void setTopBarTitleOnJavascriptThread(final String title)
		{
		}

		@Override
		public void setTopBarSubTitleOnJavascriptThread(final String subTitle)
		{
		}

		@Override
		public void setCurrentCategoryOnJavascriptThread(final String category)
		{
		}

		@Override
		public void setBlockOnJavascriptThread(final String isBlock)
		{
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false lets the WebView load every URL itself.
		return false;
	}

	@Override
	public void onWebPageStart(WebView view, String url, Bitmap favicon)
	{

	}

	@Override
	public void onWebPageFinish(WebView view, String url)
	{
		if (progress != null)
		{
			if (progress.isShowing())
			{
				progress.dismiss();
			}
		}
	}

	@Override
	public void onPageError(WebView view, int errorCode, String description, String failingUrl)
	{
		if (progress != null)
		{
			if (progress.isShowing())
			{
				progress.dismiss();
			}
		}
	}

	@Override
	public void onWebPageLoadResource(WebView view, String url)
	{
		// Runs on every resource load, so the back button appears as soon as the WebView has a
		// page to return to and hides when it has none.
		if (view != null && view.canGoBack())
		{
			CommonUtilities.setViewVisible(btnBack);
		}
		else
		{
			CommonUtilities.setViewInvisible(btnBack);
		}

	}

	/**
	 * Swipe-to-refresh has no action on this screen.
	 */
	@Override
	public void onSwipeRefresh()
	{

	}
}
