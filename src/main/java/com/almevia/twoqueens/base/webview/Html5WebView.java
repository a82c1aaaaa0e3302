/*
 * A WebView whose setupDefault applies the settings the app's pages rely on. These are JavaScript,
 * including windows it opens itself, DOM storage, the database and an app cache under the
 * context's cache directory, with zoom controls hidden. ShowWebContentFragment calls it before it
 * sets the user agent.
 */
package com.almevia.twoqueens.base.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Html5WebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public void setupDefault(Context context) {
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setDatabaseEnabled(true);
		s.setBuiltInZoomControls(false);
		s.setDisplayZoomControls(false);
		s.setUseWideViewPort(false);
		s.setRenderPriority(WebSettings.RenderPriority.HIGH);
		s.setPluginState(WebSettings.PluginState.ON_DEMAND);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		s.setLoadWithOverviewMode(true);

		s.setLoadsImagesAutomatically(true);
		// Form entries are kept, while password saving stays off.
		s.setSaveFormData(true);
		s.setDomStorageEnabled(true);
		s.setAppCachePath(context.getCacheDir().getAbsolutePath());
		s.setAllowFileAccess(true);
		s.setAppCacheEnabled(true);
		s.setCacheMode(WebSettings.LOAD_DEFAULT);
		s.setSavePassword(false);
	}

	public Html5WebView(Context context) {
		super(context);
	}

	public Html5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Html5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
