/*
 * Hosts the dashboard web page in a ShowWebContentFragment, with native back and refresh buttons,
 * and reports the device location to the server through Play services. onCreate wires the views
 * and builds the LocationClient, onStart connects it and onStop disconnects it. Each successful
 * connection starts a background thread that reads the last known location, stores it in
 * currentLat and currentLng, and posts sendCurrentLocationToServer to the UI thread. Only a
 * non-empty server reply saves the coordinates to shared preferences. The page loading, the bridge
 * and the back-button handling follow the same callback order as the other tab screens.
 */
package com.almevia.twoqueens.activity.dashboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.base.webview.BaseWebAppInterface;
import com.almevia.twoqueens.base.webview.ShowWebContentFragment;
import com.almevia.twoqueens.base.webview.ShowWebContentFragmentCallback;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.almevia.twoqueens.utilities.WebServerConnection;

@SuppressLint("JavascriptInterface")
public class DashboardActivity extends TabBarActivity implements ShowWebContentFragmentCallback, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	/**
	 * Request code that tags the result of the Play services resolution activity started in
	 * onConnectionFailed.
	 */
	private final static int					CONNECTION_FAILURE_RESOLUTION_REQUEST	= 9000;
	private TransparentProgressDialog	progress;
	private ImageButton								btnBack;
	private ImageButton								btnRefresh;
	private ShowWebContentFragment		showWebContentFragment;
	/**
	 * Static, so it is shared by every instance of this activity, and it is overwritten each time
	 * onConnected runs.
	 */
	private static Thread					locationTrackingThread;
	private LocationClient								locationClient;
	/**
	 * Both stay 0.0 until the first fix. They are written on the location thread and read when
	 * sending and storing.
	 */
	private double										currentLat				= 0.0, currentLng = 0.0;

	@Override
	public int getLayoutResourceForBodyContent()
	{
		return R.layout.activity_dashboard;
	}

	@Override
	public String getActivityClassName()
	{
		return DashboardActivity.class.getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getReferencesToViews();
		setListener();
		setupPage();
	}

	private void getReferencesToViews()
	{
		btnBack = (ImageButton) findViewById(R.id.activity_dashboard_btnBack);
		btnRefresh = (ImageButton) findViewById(R.id.activity_dashboard_btnRefresh);
		progress = new TransparentProgressDialog(this, R.drawable.ic_custom_loading1);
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

		btnRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the page to reload itself through its own doRefresh function instead of
				// reloading the URL natively.
				showWebContentFragment.getWebview().loadUrl("javascript:doRefresh()");
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// connected on each start, as onStop disconnects it
		locationClient.connect();
	}

	@Override
	protected void onStop()
	{
		// Disconnects before super.onStop, mirroring the connect that follows super.onStart.
		locationClient.disconnect();
		super.onStop();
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

	private void setupPage()
	{
		showWebContentFragment = ShowWebContentFragment.newInstance(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_dashboard_fragmentContainer, showWebContentFragment).commitAllowingStateLoss();

		// Built in onCreate, so it exists before onStart calls connect. The activity serves as
		// both its connection listener and its failure listener.
		locationClient = new LocationClient(this, this, this);
	}

	// prevent class implicitly calling finish
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (!super.onKeyDown(keyCode, event))
		{
			doBackEvent();
			handled = true;
		}
		return handled;
	}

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
		// Skips the dialog when the activity is already finishing.
		if (!isFinishing())
			progress.show();
		showWebContentFragment.loadURL("http://webapp.example");
		WebSettings webViewSettings = showWebContentFragment.getWebview().getSettings();
		// JavaScript is enabled explicitly before the bridge is attached and the page's
		// javascript: calls are made.
		webViewSettings.setJavaScriptEnabled(true);
		showWebContentFragment.getWebview().addJavascriptInterface(new WebAppInterface(this), "Android");
	}

	@Override
	public void onResumeShowWebContentFragment()
	{
		showWebContentFragment.getWebview().onResume();
		// Every resume asks the page to refresh private messages, on top of resuming the WebView.
		showWebContentFragment.getWebview().loadUrl("javascript:doRefreshPrivateMessage()");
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
		PopupUtils.showDebugLog("pause", "pause");
		showWebContentFragment.getWebview().onPause();
	}

	@Override
	public void onDestroyShowWebContentFragment()
	{
		PopupUtils.showDebugLog("stop", "stop");
		showWebContentFragment.destroyWebView(this);
	}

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
		if (view != null && view.canGoBack())
		{
			CommonUtilities.setViewVisible(btnBack);
		}
		else
		{
			CommonUtilities.setViewInvisible(btnBack);
		}

	}

	/* location tracking zone */
	private void sendCurrentLocationToServer()
	{
		// Sends the coordinates as they stand when this is called. onError posts its toast through
		// runOnUiThread, while onCompleted shows its toast directly.
		WebServerConnection.sendLocationToServer(this, currentLat, currentLng, new WebServerConnection.RequestProgressListener()
		{

			@Override
			public void onStart()
			{

			}

			@Override
			public void onError(String errorMessage, final int errorCode)
			{
				Log.e("send location: error: ", errorCode + " message: " + errorMessage);
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						PopupUtils.showToast(DashboardActivity.this,
								R.string.activity_radar_alert_send_location_to_server_fail);
					}
				});
			}

			@Override
			public void onCompleted(String resultJsonString)
			{
				// A null or empty reply counts as no result: no toast and nothing stored. For a
				// reply such as {} with a fix of 10.5, 106.7, both values are saved to
				// preferences.
				if (!StringUtils.isStringEmpty(resultJsonString))
				{
					PopupUtils.showDebugLog("justtest", "send location: " + resultJsonString);
					PopupUtils.showToast(DashboardActivity.this,
							R.string.activity_radar_alert_send_location_to_server_success);
					SharedPreferenceUtils.storeCurrentLocationToPref(DashboardActivity.this, currentLat, currentLng);
				}
			}
		});
	}

	/**
	 * Returns null in two cases: when Play services are unavailable, where a dialog may be shown,
	 * or when there is no last known location, where a toast is shown.
	 */
	private LatLng getCurrentLocation()
	{
		LatLng currentLatLng = null;
		if (servicesConnected())
		{
			Location currentLocation = locationClient.getLastLocation();
			if (currentLocation != null)
			{
				currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			}
			else
			{
				PopupUtils.showToast(DashboardActivity.this, R.string.activity_radar_alert_get_location_fail);
			}
		}

		return currentLatLng;
	}

	private boolean servicesConnected()
	{
		boolean isConnected = false;
		// The check returns ConnectionResult.SUCCESS or an error code. getErrorDialog may return
		// null for codes that have no dialog, so the show call is guarded.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SUCCESS)
		{
			PopupUtils.showDebugLog("justtest", "Service available");
			isConnected = true;
		}
		else
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);

			if (dialog != null)
			{
				dialog.show();
			}

		}

		return isConnected;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// If the connection has a resolution then ask Android to fix it
		if (connectionResult.hasResolution())
		{
			try
			{
				// Starts the Play services activity that can resolve the error, tagged with
				// CONNECTION_FAILURE_RESOLUTION_REQUEST. A failure to send that intent is only
				// printed.
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			}
			catch (IntentSender.SendIntentException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// With no resolution available, the raw error code is logged and shown in a toast.
			PopupUtils.showDebugLog("justtest", "service error code: " + connectionResult.getErrorCode());
			PopupUtils.showToast(this, "Google Play services error: " + connectionResult.getErrorCode());
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// The last location is read twice: once here to choose between a send and the failure
		// toast, and again in getCurrentLocation, which also rechecks Play services. The fields
		// are set on this worker thread before the send is posted.
		locationTrackingThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Location currentLocation = locationClient.getLastLocation();
				if (currentLocation != null)
				{
					final LatLng currentLatLng = getCurrentLocation();
					if (currentLatLng != null)
					{
						currentLat = currentLatLng.latitude;
						currentLng = currentLatLng.longitude;
						// The network send is started from the UI thread.
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								sendCurrentLocationToServer();
							}
						});
					}
				}
				else
				{
					// No last location is available: a long toast on the UI thread reports the
					// failure.
					runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{
							PopupUtils.showToastWithLongTime(DashboardActivity.this,
									R.string.activity_radar_alert_get_location_fail);
						}
					});
				}
			}
		});
		// One thread per connection, so each onStart followed by a connect produces at most one
		// location report.
		locationTrackingThread.start();
	}

	@Override
	public void onDisconnected()
	{

	}

	/**
	 * Swipe-to-refresh has no action on this screen. Refreshing goes through btnRefresh instead.
	 */
	@Override
	public void onSwipeRefresh()
	{

	}

}
