package com.almevia.twoqueens.base.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseFragment;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;

import java.util.ArrayList;

/**
 * Hosts an Html5WebView inside a SwipeRefreshLayout. Page events and lifecycle are passed on to
 * the callback, and the refresh spinner follows page loading.
 */
public class ShowWebContentWithPullRefreshFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    
    private ArrayList<String> urlList = new ArrayList<String>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private Html5WebView mainWebView;
    
    /**
     * Set only by newInstance, so a fragment the system recreates has none: every call checks it.
     */
    public ShowWebContentFragmentCallback callback;
    
    public static ShowWebContentWithPullRefreshFragment newInstance(ShowWebContentFragmentCallback callback) {
        ShowWebContentWithPullRefreshFragment fragment = new ShowWebContentWithPullRefreshFragment();
        fragment.callback = callback;
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        View view = inflater.inflate(R.layout.fragment_show_web_content_with_pull_refresh, container, false);

        if (view != null) {
            // Find the SwipeRefreshLayout
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_show_web_content_swipe_container);
            swipeRefreshLayout.setOnRefreshListener(this);
            // Set color scheme for the swipeRefreshLayout
            swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_layout_1,
                    R.color.swipe_refresh_layout_2, R.color.swipe_refresh_layout_3,
                    R.color.swipe_refresh_layout_4);

            mainWebView = (Html5WebView) view.findViewById(R.id.fragment_show_web_content_webView);
            mainWebView.setupDefault(getActivity());

            // Set webview user agent string
            String userAgent = CommonUtilities.getUserAgentString(getActivity(), mainWebView);
            mainWebView.getSettings().setUserAgentString(userAgent);

            mainWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The callback alone decides whether the WebView loads the URL itself.
                    return callback != null && callback.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The spinner starts on every page start, even for loads not begun by a pull.
                    // Both an error and a finished page stop it.
                    super.onPageStarted(view, url, favicon);
                    // call back here to do the job in activity
                    if (callback != null) {
                        callback.onWebPageStart(view, url, favicon);
                    }

                    // Add url to list to manager history for webview
                    if (url.trim().startsWith("http")) {
                        // Only URLs starting with "http" (http and https) go into the history
                        // list. Revisiting a URL moves it to the end.
                        addURLToList(url);
                    }

                    // Call swipe refresh layout begin refresh animation
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    // call back here to do the job in activity
                    if (callback != null) {
                        callback.onWebPageLoadResource(view, url);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // call back here to do the job in activity
                    if (callback != null) {
                        callback.onPageError(view, errorCode, description, failingUrl);
                    }

                    // Call swipe refresh layout finish refresh animation
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // call back here to do the job in activity
                    if (callback != null) {
                        callback.onWebPageFinish(view, url);
                    }
                    
                    // Call swipe refresh layout finish refresh animation
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            mainWebView.setWebChromeClient(new WebChromeClient() {

            });
        }
        
        // Callback
        if (callback != null) {
            callback.onCreateViewShowWebContentFragment(view);
        }
        
        return view;
    }

    @Override
    public void onRefresh() {
        // A pull does not reload anything by itself. The callback must start a load, and the
        // spinner stays on until a page finishes or fails.
        if (callback != null) {
            callback.onSwipeRefresh();
        }
    }

    /**
     * mainWebView is null until onCreateView has run, so this and goBack need the view to exist.
     */
    public boolean canGoBack() {
        return mainWebView.canGoBack();
    }

    public void goBack() {
        mainWebView.goBack();
    }

    /**
     * Routes by the prefix of the trimmed text. http, https and javascript: URLs are loaded, text
     * starting "<!DOCTYPE" is shown as HTML, and anything else is handed to a share intent. Null
     * or empty input does nothing.
     */
    public void loadURL(String url) {
        if (url != null && url.length() > 0) {
            if (url.trim().startsWith("http") || url.trim().startsWith("javascript")) {
                mainWebView.loadUrl(url);
            } else if (url.trim().startsWith("<!DOCTYPE")) {
                mainWebView.loadDataWithBaseURL("", url, "text/html", "UTF-8", "");
            } else {
                IntentManagerUtils.sendShareIntentWithURL(getActivity(), url);
            }
        }
    }

    /**
     * Add a new URL into List (for webview history if needed)
     * 
     * @param url
     */
    public void addURLToList(String url) {
        // Removing first keeps each URL at most once, at the place of its latest visit. For
        // example, adding a to [a, b] gives [b, a].
        removeURLFromList(url);
        urlList.add(url);
    }

    /**
     * Remove a URL from list (for webview history if needed)
     * 
     * @param url
     */
    public void removeURLFromList(String url) {
        // Removes only the first entry equal to url, if there is one.
        urlList.remove(url);
    }

    /**
     * Get webview's url History list
     * 
     * @return
     */
    public ArrayList<String> getURLList() {
        // Returns the live list, not a copy, so changes by the caller change the history.
        return urlList;
    }

    /**
     * Set webview's url history list
     * 
     * @param urlList
     */
    public void setURLList(ArrayList<String> urlList) {
        // Keeps the given list by reference. A null list makes the next page start throw in
        // addURLToList.
        this.urlList = urlList;
    }

    /**
     * Get Current webview's instance
     * 
     * @return
     */
    public WebView getWebview() {
        return mainWebView;
    }
    
    /**
     * Get swipe refresh layout instance
     * @return
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls check callback for null, as the page events do.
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

}
