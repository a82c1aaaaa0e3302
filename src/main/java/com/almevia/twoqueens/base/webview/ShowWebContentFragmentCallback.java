/*
 * Hooks a host gives ShowWebContentFragment: a say over same-site navigation, notice of page
 * start, loaded resources, finish and errors, and the fragment's view creation, resume, pause and
 * destroy.
 */
package com.almevia.twoqueens.base.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

public interface ShowWebContentFragmentCallback {
	/**
	 * Return true to keep the WebView from loading url itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url);

	public void onWebPageStart(WebView view, String url, Bitmap favicon);

	public void onWebPageLoadResource(WebView view, String url);

	public void onWebPageFinish(WebView view, String url);
	
	public void onPageError(WebView view, int errorCode, String description, String failingUrl);
	
	public void onCreateViewShowWebContentFragment(View view);

	public void onResumeShowWebContentFragment();

	public void onPauseShowWebContentFragment();

	public void onDestroyShowWebContentFragment();

	public void onSwipeRefresh();
}
