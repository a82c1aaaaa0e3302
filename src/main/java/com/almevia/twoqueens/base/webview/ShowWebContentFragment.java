/*
 * Fragment that shows web content in an Html5WebView and decides where each navigation goes:
 * mailto links become a send intent, links to a different host open in an outside app, and the
 * rest is left to the callback. An error overlay is shown when a load fails and hidden when a
 * later page finishes cleanly. haveError carries that state between the WebViewClient events.
 * Every http page that starts is recorded in urlList, and page and lifecycle events are passed on
 * to the callback.
 */
package com.almevia.twoqueens.base.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseFragment;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.NetworkConnectivityUtils;
import com.almevia.twoqueens.utilities.PopupUtils;

import java.util.ArrayList;

public class ShowWebContentFragment extends BaseFragment implements View.OnClickListener {
	private Html5WebView mainWebView;
	/**
	 * Set only through newInstance. A fragment the system rebuilds with the empty constructor has
	 * none, which is why each use checks for null.
	 */
	private ShowWebContentFragmentCallback callback;
	/**
	 * Holds http and https pages in order of their latest start, each at most once, most recent
	 * last.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	/**
	 * Set by a load error and cleared by each new navigation, load or retry. onPageFinished, which
	 * also fires after a failed load, reads it to leave the overlay up.
	 */
	private boolean haveError = false;
	private View errorPage;

	public static ShowWebContentFragment newInstance(ShowWebContentFragmentCallback callback) {
		ShowWebContentFragment fragment = new ShowWebContentFragment();
		fragment.callback = callback;
		return fragment;
	}

	public ShowWebContentFragment() {
		super();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_show_web_content, container, false);
		if (view != null) {
			errorPage = view.findViewById(R.id.fragment_show_web_content_errorpage);
			mainWebView = (Html5WebView) view.findViewById(R.id.fragment_show_web_content_webView);
			mainWebView.setBackgroundColor(Color.TRANSPARENT);
			// The error overlay doubles as a retry button; see onClick.
			errorPage.setOnClickListener(this);
			// enable JavaScript
			mainWebView.setupDefault(getActivity());
			String userAgentString = CommonUtilities.getUserAgentString(getActivity(), mainWebView);
			mainWebView.getSettings().setUserAgentString(userAgentString);
			mainWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					haveError = false;
					boolean result = true;
					if (url.startsWith("mailto:")) {
						Intent mail = new Intent(Intent.ACTION_SEND);
						mail.setType("application/octet-stream");
						// Drops the seven characters of the mailto: prefix; all that follows, a
						// query part included, becomes the single recipient.
						String recipient = url.substring(7);
						mail.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
						mail.putExtra(Intent.EXTRA_SUBJECT, "");
						mail.putExtra(Intent.EXTRA_TEXT, "");
						getActivity().startActivity(mail);
					} else if (isOtherSite(view.getUrl(), url)) {
						// a link to another site opens outside the app, away from the page's bridge
						openOutside(url);
					} else {
						// Returning false lets the WebView load the page itself, which is also
						// what happens when no callback is set.
						result = callback != null && callback.shouldOverrideUrlLoading(view, url);
					}
					return result;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (callback != null) {
						callback.onWebPageStart(view, url, favicon);
					}
					// Only http and https starts are recorded, so pages with other schemes stay
					// out of the list.
					if (url.trim().startsWith("http")) {
						addURLToList(url);
					}
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					if (callback != null) {
						callback.onWebPageLoadResource(view, url);
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (callback != null) {
						callback.onPageError(view, errorCode, description, failingUrl);
					}
					haveError = true;
					showErrorPage();
					PopupUtils.showDebugLog("justtest", "Error code: " + errorCode + "\n" + description);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (callback != null) {
						callback.onWebPageFinish(view, url);
					}
					if (!haveError) {
						hideErrorPage();
					}
					PopupUtils.showDebugLog("justtest", "pageFinish " + haveError);
				}
			});
			mainWebView.setWebChromeClient(new WebChromeClient() {
				public void onGeolocationPermissionsShowPrompt(final String origin,
						final GeolocationPermissions.Callback callback) {
					// the user decides whether the page's site may have the location
					new AlertDialog.Builder(getActivity())
							.setMessage(origin + " wants to use your location. Allow it?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The last argument false keeps the answer from being
									// remembered, so the site is asked again on its next request.
									callback.invoke(origin, true, false);
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.invoke(origin, false, false);
								}
							}).show();
				}
			});
		}
		if (callback != null) {
			callback.onCreateViewShowWebContentFragment(view);
		}
		return view;
	}

	public void showErrorPage() {
		CommonUtilities.setViewVisible(errorPage);
	}

	public void hideErrorPage() {
		CommonUtilities.setViewGone(errorPage);
	}

	public boolean canGoBack() {
		return mainWebView.canGoBack();
	}

	public void goBack() {
		mainWebView.goBack();
	}

	/**
	 * Chooses by the prefix of the trimmed string. http and javascript URLs load directly, and a
	 * string starting with <!DOCTYPE loads as HTML with an empty base URL. Anything else goes to a
	 * share intent, with a toast if no app takes it, and null or empty does nothing.
	 */
	public void loadURL(String url) {
		if (url != null && url.length() > 0) {
			if (url.trim().startsWith("http") || url.trim().startsWith("javascript")) {
				haveError = false;
				mainWebView.loadUrl(url);
			} else if (url.trim().startsWith("<!DOCTYPE")) {
				mainWebView.loadDataWithBaseURL("", url, "text/html", "UTF-8", "");
			} else {
				try {
					IntentManagerUtils.sendShareIntentWithURL(getActivity(), url);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					PopupUtils.showToast(getActivity(), "Can not open this link");
				}
			}
		}
	}

	/**
	 * Loads a URL that the page asks for, on the UI thread that the WebView needs. A page of
	 * another site opens outside the app, so the bridge stays with the screen's own site.
	 */
	public void loadURLFromPage(final String url) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (url != null && isOtherSite(mainWebView.getUrl(), url)) {
					openOutside(url);
				} else {
					loadURL(url);
				}
			}
		});
	}

	/**
	 * True only for an http or https url whose host differs, ignoring case, from the current
	 * page's host. With no current page, or with a javascript URL, the answer is false, so a first
	 * load always stays inside; a page on one host linking to another gives true.
	 */
	private static boolean isOtherSite(String currentUrl, String url) {
		String currentHost = currentUrl == null ? null : Uri.parse(currentUrl).getHost();
		return url.trim().startsWith("http") && currentHost != null
				&& !currentHost.equalsIgnoreCase(Uri.parse(url.trim()).getHost());
	}

	/**
	 * Opens the trimmed URL with ACTION_VIEW; when no app can handle it, a toast appears instead
	 * of a crash.
	 */
	private void openOutside(String url) {
		try {
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			PopupUtils.showToast(getActivity(), "Can not open this link");
		}
	}

	/**
	 * Removing first moves an existing entry to the end: with [a, b], adding a gives [b, a].
	 */
	public void addURLToList(String url) {
		removeURLFromList(url);
		urlList.add(url);
	}

	public void removeURLFromList(String url) {
		urlList.remove(url);
	}

	/**
	 * The list itself, not a copy, is returned. setURLList adopts the caller's list the same way,
	 * so both sides share later changes.
	 */
	public ArrayList<String> getURLList() {
		return urlList;
	}

	public void setURLList(ArrayList<String> urlList) {
		this.urlList = urlList;
	}

	public WebView getWebview() {
		return mainWebView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (callback != null) {
			callback.onResumeShowWebContentFragment();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (callback != null) {
			callback.onPauseShowWebContentFragment();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (callback != null) {
			callback.onDestroyShowWebContentFragment();
		}
	}

	public void destroyWebView(Context context) {
		mainWebView.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_show_web_content_errorpage:
			// A retry reloads only with a network connection; otherwise the overlay stays and a
			// toast explains why.
			if (NetworkConnectivityUtils.isConnectedToNetwork(getActivity())) {
				haveError = false;
				mainWebView.reload();
			} else {
				PopupUtils.showToastWithLongTime(getActivity(), R.string.network_connection_problem);
			}
			break;

		default:
			break;
		}
	}
}
