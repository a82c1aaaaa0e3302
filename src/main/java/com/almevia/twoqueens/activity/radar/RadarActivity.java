/*
 * Shows nearby users of the app as clustered markers on a Google map, centred on the device.
 * onCreate builds the map and a LocationClient, and onStart connects it. onConnected moves the
 * camera once. If a location is already stored in preferences it fetches nearby users; otherwise
 * it asks the user to send the device location first. A successful send stores the location and
 * fetches again, and each fetch result replaces userLocationArray and is redrawn as markers,
 * leaving out the signed-in user's own id. Single-marker info windows read name, photo and id as
 * JSON from the marker snippet, while cluster windows list up to three titles.
 */
package com.almevia.twoqueens.activity.radar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.tabbar.TabBarActivity;
import com.almevia.twoqueens.customview.CircularImageView;
import com.almevia.twoqueens.model.UserLocation;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.WebServerConnection;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarActivity extends TabBarActivity
implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{
	
	/**
	 * Request code handed to startResolutionForResult when a failed connection has a resolution.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Cluster sizes for the clustering library; updateClustering uses the entry at
	 * clusterSizesIndex, so index 0 gives 180.
	 */
	private static final double[] CLUSTER_SIZES = {
		180, 160, 144, 120, 96
	};
	/**
	 * Target zoom for the first camera move; moveCameraToLocation lowers it when the map's maximum
	 * zoom is smaller.
	 */
	private static final float ZOOM_LEVEL = 15;
	
	/**
	 * Index into CLUSTER_SIZES read by updateClustering.
	 */
	private int clusterSizesIndex = 0;
	/**
	 * True while the open marker's photo has not yet caused a re-render. Map info windows are
	 * drawn as a snapshot, so the window must be shown again after Picasso fills the photo, and
	 * this flag limits that to once per marker.
	 */
	private boolean isFirstLoadMarkerImage = true;
	
	@Override
	public String getActivityClassName() {
		return RadarActivity.class.getSimpleName();
	}

	@Override
	public int getLayoutResourceForBodyContent() {
		return R.layout.activity_radar;
	}

	/**
	 * Reference to views in this page
	 */
	private ImageButton btnBack;
	
	/**
	 * GoogleMap use this client to get location, camera be set according to this value
	 */
	private LocationClient locationClient;
	
	/**
	 * reference to view in this page
	 */
	private SupportMapFragment mapFragment;
	
	/**
	 * GoogleMap in this page
	 */
	private GoogleMap map;
	
	/**
	 * Manage how to show info window
	 */
	private View infoWindowMarker;
	/**
	 * Inflated on first use by getInfoWindowForCluster and reused for every cluster.
	 */
	private View infoWindowCluster;
	
	/**
	 * variable to control event when first time camera move to new position 
	 */
	private boolean isFirstTimeMoveCamera = true;
	/**
	 * Check user don't want to show his location on map
	 */
	private boolean isUserDontWantToSendLocation = false;
	/**
	 * Location of current user
	 */
	private double currentLat = 0, currentLng = 0;
	/**
	 * List of location get from server
	 */
	private ArrayList<UserLocation> userLocationArray;
	
	/**
	 * Marker whose info window was built last; a different marker resets isFirstLoadMarkerImage.
	 */
	private Marker lastMarker;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views must be found before listeners are set on them and before setupPage hides the back
		// button.
		getReferencesToViews();
		setListener();
		setupPage();
	}
	
	private void getReferencesToViews() {
		btnBack = (ImageButton) findViewById(R.id.activity_radar_btnBack);
	}
	
	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doBackEvent();
			}
		});
	}
	
	private void setupPage() {
		// The on-screen back button is hidden, but the hardware back key still finishes the
		// activity through onKeyDown.
		CommonUtilities.setViewInvisible(btnBack);
		
		// The activity serves as both connection and failure callback; the client is only created
		// here and is connected in onStart.
		locationClient = new LocationClient(this, this, this);
		setupMap();
	}
	
	/**
	 * Connect to service to get location
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The outcome arrives later in onConnected or onConnectionFailed.
		locationClient.connect();
	}
	
	/**
	 * Disconnect to service to release resource
	 */
	@Override
	protected void onStop() {
		// The client is released before the superclass stops, mirroring onStart, so it reconnects
		// on every return to the foreground.
		locationClient.disconnect();
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		default:
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// The superclass gets the first chance at each key; back is handled here only if it was
		// not consumed, and true is then returned.
		if (!super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				doBackEvent();
				result = true;
			}
		}
		
		return result;
	}
	
	private void doBackEvent() {
		finish();
	}
	
	/**
	 * Get googlemap object and set some value
	 */
	private void setupMap() {
		mapFragment = (SupportMapFragment) getSupportFragmentManager().
				findFragmentById(R.id.activity_radar_mapfragment);
		// The extended map can be null; the toast branch then skips all map setup, and onConnected
		// later skips camera and fetch work.
		map = mapFragment.getExtendedMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
			// Clustering is on from the start, so addMarker calls in loadLocationOnMap are grouped
			// by the library.
			updateClustering(true);
			setInfoWindowAdapter();
			setInfoWindowClickListener();
		} else {
			PopupUtils.showToastWithLongTime(this, 
					R.string.activity_radar_alert_cannot_get_googlemap);
		}
	}
	
	/**
	 * Here I manage text and view for info window on marker and cluster
	 */
	private void setInfoWindowAdapter() {
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			// Locale-aware ordering for marker titles shown in cluster windows.
			private Collator collator = Collator.getInstance();
			private Comparator<Marker> comparator = new Comparator<Marker>() {

				@Override
				public int compare(Marker lhs, Marker rhs) {
					String leftTitle = lhs.getTitle();
					String rightTitle = rhs.getTitle();
					// Null titles sort after every non-null title, and two nulls compare equal.
					// Example: "Bao", null, "An" order as "An", "Bao", null, so Collections.min
					// picks titled markers first.
					return leftTitle == null && rightTitle == null ? 0 : leftTitle == null ? 1
							: rightTitle == null ? -1 : collator.compare(leftTitle, rightTitle);
				}
			};
			
			@Override
			public View getInfoWindow(Marker marker) {
				// A non-null view from getInfoWindow replaces the whole default frame, so
				// getInfoContents returning null has no effect here.
				return marker.isCluster() ? 
						getInfoWindowForCluster(marker, comparator) : 
							getInfoWindowForMarker(marker);
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
	}
	
	/**
	 * Call function when user click in info window
	 */
	private void setInfoWindowClickListener() {
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker.isCluster()) {
					onClusterInfoWindowClick(marker);
				} else {
					onMarkerInfoWindowClick(marker);
				}
			}
		});
	}
	
	@SuppressLint("InflateParams")
	private View getInfoWindowForCluster(Marker marker, Comparator<Marker> comparator) {
		// The null parent matches the SuppressLint; the same view is refilled for each cluster.
		if (infoWindowCluster == null) {
			infoWindowCluster = getLayoutInflater().inflate(R.layout.marker_infowindow_userprofile_cluster, null);
		}
		
		TextView tvTitle = (TextView) infoWindowCluster.
				findViewById(R.id.marker_infowindow_userprofile_cluster_tvTitle);
		
		// Entries are removed from this list below, and its remaining size gives the "more" count.
		List<Marker> markers = marker.getMarkers();
		String text = "";
		// Takes the smallest titles in collator order, up to three. Because null titles sort last,
		// meeting one means every marker left is untitled, so the loop stops.
		for (int i = 0; i < 3 && markers.size() > 0; i++) {
			Marker m = Collections.min(markers, comparator);
			String title = m.getTitle();
			if (title == null) {
				break;
			}
			
			text += title + "\n";
			markers.remove(m);
		}
		
		// Example: five titled markers give three names then "and 2 more...". With "An" and "Bao"
		// only, the trailing newline is cut, giving "An\nBao". Untitled markers left after a break
		// are counted in the "more" number.
		if (text.length() == 0) {
			text = "more...";	// just in case no title was provided
		}else if (markers.size() > 0) {
			text += "and " + markers.size() + " more...";
		} else {
			text = text.substring(0, text.length() - 1);
		}
		
		tvTitle.setText(text);
		return infoWindowCluster;
	}
	
	@SuppressLint("InflateParams")
	private View getInfoWindowForMarker(Marker marker) {
		// Comparing with lastMarker lets a repeat call for the same marker keep the flag cleared,
		// so the re-show after image load happens only once.
		if (lastMarker == null) {
			lastMarker = marker;
			isFirstLoadMarkerImage = true;
		} else if (!lastMarker.equals(marker)) {
			lastMarker = marker;
			isFirstLoadMarkerImage = true;
		}
		
		// One shared view, inflated on first use, serves every single-marker window.
		if (infoWindowMarker == null) {
			infoWindowMarker = getLayoutInflater().inflate(R.layout.marker_infowindow_userprofile, null);
		}
		
		TextView tvTitle = (TextView) infoWindowMarker.findViewById(R.id.marker_infowindow_userprofile_tvTitle);
		CircularImageView ivPhoto = (CircularImageView) infoWindowMarker.findViewById(R.id.marker_infowindow_userprofile_ivPhoto);
		
		// Snippet is the JSON string set by loadLocationOnMap from getUserJSONString; name and
		// photo are read here, and id in onMarkerInfoWindowClick.
		String snippet = marker.getSnippet();
		JSONObject jsonObject;
		try {
			// If the snippet does not parse or lacks a key, only the stack trace is printed and
			// the view keeps whatever it last held.
			jsonObject = new JSONObject(snippet);
			String name = jsonObject.getString("name");
			String photo = jsonObject.getString("photo");
			
			tvTitle.setText(name);
			
			ivPhoto.setBorderWidth(0);
			// The load is asynchronous; MarkerCallback re-shows the window once the image has been
			// set.
			Picasso.with(this).load(photo)
					.into(ivPhoto, new MarkerCallback(marker));
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return infoWindowMarker;
	}
	
	/**
	 * When user click to cluster, this function zoom in for user
	 * @param marker
	 */
	private void onClusterInfoWindowClick(Marker marker) {
		List<Marker> markers = marker.getMarkers();
        // Bounds span every marker in the cluster, so the camera zooms just far enough to show
        // them all inside the padding.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Marker m : markers) {
            builder.include(m.getPosition());
        }
        LatLngBounds bounds = builder.build();
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getResources()
				.getDimensionPixelSize(R.dimen.radar_googlemap_info_window_padding)));
	}
	
	/**
	 * When user clicked to info window, this function run to go to detail user profile 
	 * @param marker
	 */
	private void onMarkerInfoWindowClick(Marker marker) {
		String snippet = marker.getSnippet();
		try {
			JSONObject jsonObject = new JSONObject(snippet);
			// The id is passed to the profile screen under the key "user.id".
			int id = jsonObject.getInt("id");
			Bundle bundleValue = new Bundle();
			bundleValue.putInt("user.id", id);
			IntentManagerUtils.goToUserProfileActivity(this, bundleValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Clustering manager, change info via setting
	 * @param enabled
	 */
	public void updateClustering(boolean enabled) {
		// Without a map there is nothing to configure.
		if (map == null) {
			return;
		}
		ClusteringSettings clusteringSettings = new ClusteringSettings();
		clusteringSettings.addMarkersDynamically(true);
		if (enabled) {
			// A new provider is built on each call, decoding its bitmaps again and starting with
			// an empty icon cache.
			clusteringSettings.clusterOptionsProvider(new CustomClusterOptionsProvider(getResources()));
			double clusterSize = CLUSTER_SIZES[clusterSizesIndex];
			clusteringSettings.clusterSize(clusterSize);
		} else {
			clusteringSettings.enabled(false);
		}
		
		map.setClustering(clusteringSettings);
	}
	
	/**
	 * Check if user have been saved location on preference or not
	 * @return
	 */
	private boolean checkLocationFromPref() {
		LatLng latLng = SharedPreferenceUtils.getCurrentLocationFromPref(this);
		// Decides in onConnected whether to fetch nearby users directly or to ask first to send a
		// location.
		return latLng == null ? false : true;
	}
	
	/**
	 * Move camera to the location, zoom level is capped at the map's maximum
	 * @param latLng
	 */
	private void moveCameraToLocation(LatLng latLng) {
		float newZoomLevel;
		// Example: with a maximum of 21 the zoom stays 15; with a maximum of 14 it becomes 14.
		newZoomLevel = ZOOM_LEVEL > map.getMaxZoomLevel() ? 
				map.getMaxZoomLevel() : ZOOM_LEVEL;
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, newZoomLevel));
	}
	
	private void getListLocationFromServer(double lat, double lng) {
		WebServerConnection.getLocationAroundList(this, lat, lng, new WebServerConnection.RequestProgressListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onError(String message, int code) {
				PopupUtils.showDebugLog("justtest", "code: " + code);
				// 404 is taken to mean the server has no location for this user, so the user is
				// asked to send one. The dialog is built on the UI thread. Once the user has
				// declined, a 404 ends there: asking again would fetch again, endlessly.
				if (code == HttpURLConnection.HTTP_NOT_FOUND && !isUserDontWantToSendLocation) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							askToSendCurrentLocationToServer();
						}
					});
				}
			}
			
			@Override
			public void onCompleted(String result) {
				if (!StringUtils.isStringEmpty(result)) {
					PopupUtils.showDebugLog("justtest", "get location around: " + result);
					// The parsed list replaces the previous one, then all markers are redrawn from
					// it.
					userLocationArray = SharedPreferenceUtils.convertJSONStringToUserLocation(result);
					loadLocationOnMap();
				}
			}
		});
	}
	
	private void askToSendCurrentLocationToServer() {
		// Once the user has declined, no dialog appears and the nearby list is fetched straight
		// away.
		if (!isUserDontWantToSendLocation) {
			
			final Dialog dialog = PopupUtils.createDialogTransparent(this, R.layout.common_dialog_ok_cancel, false);
			TextView tvTitle = (TextView) dialog.findViewById(R.id.common_dialog_ok_cancel_tvTitle);
			Button btnOK = (Button) dialog.findViewById(R.id.common_dialog_ok_cancel_btnOK);
			Button btnCancel = (Button) dialog.findViewById(R.id.common_dialog_ok_cancel_btnCancel);
			
			tvTitle.setText(R.string.activity_radar_dialog_title_ask_to_send_location);
			btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A fresh reading is taken; if it is null, nothing is sent but the dialog
					// still closes.
					LatLng latLng = getCurrentLocation();
					if (latLng != null) {
						currentLat = latLng.latitude;
						currentLng = latLng.longitude;
						sendCurrentLocationToServer();
					}
					dialog.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onButtonCancelSendLocationClick();
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} else {
			onButtonCancelSendLocationClick();
		}
	}
	
	private void onButtonCancelSendLocationClick() {
		// The flag is set before fetching because this fetch can itself return 404, and the flag
		// then keeps the dialog from reopening.
		isUserDontWantToSendLocation = true;
		LatLng latLng = getCurrentLocation();
		if (latLng != null) {
			currentLat = latLng.latitude;
			currentLng = latLng.longitude;
			getListLocationFromServer(currentLat, currentLng);
		}
	}
	
	/**
	 * Get current location of this device
	 * @return LatLng object or null
	 */
	private LatLng getCurrentLocation() {
		LatLng latLng = null;
		// Play services availability is checked on each call, and an error dialog may be shown;
		// the result is null when unavailable or when no last fix exists.
		if (servicesConnected()) {
			Location currentLocation = locationClient.getLastLocation();
			if (currentLocation != null) {
				latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			} else {
				PopupUtils.showToast(this, R.string.activity_radar_alert_get_location_fail);
			}
		}
		return latLng;
	}
	
	private boolean servicesConnected() {
		boolean result = false;
		// Returns true only for SUCCESS; otherwise it shows the library's error dialog, with
		// request code 0, when one is provided.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			PopupUtils.showDebugLog("justtest", "Service available");
			// continue
			result = true;
		} else {
			// Google Play services was not available for some reason
			// get the error dialog from Google Play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);

			// If Google Play services can provide an error dialog
			if (errorDialog != null) {
				// Show the error dialog
				errorDialog.show();
			}
		}
		
		return result;
	}
	
	/**
	 * After send location to server, I will get the nearby locations again
	 */
	private void sendCurrentLocationToServer() {
		// On success the location is stored in preferences, so later onConnected calls fetch
		// directly, and the nearby list is fetched again.
		WebServerConnection.sendLocationToServer(this, currentLat, currentLng, new WebServerConnection.RequestProgressListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onError(String message, int code) {
				PopupUtils.showDebugLog("justtest", "send location: error: " + code + " message: " + message);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						PopupUtils.showToast(RadarActivity.this, 
								R.string.activity_radar_alert_send_location_to_server_fail);
					}
				});
			}
			
			@Override
			public void onCompleted(String result) {
				// An empty reply neither stores the location nor refetches.
				if (!StringUtils.isStringEmpty(result)) {
					PopupUtils.showDebugLog("justtest", "send location: " + result);
					PopupUtils.showToast(RadarActivity.this, 
							R.string.activity_radar_alert_send_location_to_server_success);
					SharedPreferenceUtils.storeCurrentLocationToPref(RadarActivity.this, 
							currentLat, currentLng);
					getListLocationFromServer(currentLat, currentLng);
				}
			}
		});
	}
	
	/**
	 * Load marker to map
	 */
	private void loadLocationOnMap() {
		// A null or empty list leaves existing markers alone; otherwise every marker is cleared
		// first, so repeated fetches do not stack duplicates.
		if (userLocationArray != null && userLocationArray.size() > 0) {
			map.clear();
			// One MarkerOptions is reused; every addMarker call sets title, snippet and position,
			// so no value carries over from the previous user.
			MarkerOptions options = new MarkerOptions();
			
			int userLocationArraySize = userLocationArray.size();
			UserLocation userLocation;
			String title, snippet;
			double lat, lng;
			// Stays -1 when the stored user info is missing or unparsable, and then no entry is
			// skipped unless its id is -1.
			int myID = -1;
			// get my ID
			String jsonStringUserInfo = SharedPreferenceUtils.getUserInfoJSONFromPref(this);
			PopupUtils.showDebugLog("justtest", "user info: " + jsonStringUserInfo);
			JSONObject jsonObjectAuthData;
			try {
				jsonObjectAuthData = new JSONObject(jsonStringUserInfo);
				myID = jsonObjectAuthData.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < userLocationArraySize; i++) {
				userLocation = userLocationArray.get(i);
				PopupUtils.showDebugLog("justtest", "myid: " + myID + " and id: " + userLocation.getUserID());
				// Entries whose id matches the signed-in user are not drawn.
				if (myID != userLocation.getUserID()) {
					title = userLocation.getName();
					snippet = userLocation.getUserJSONString();
					lat = userLocation.getLat();
					lng = userLocation.getLng();
					map.addMarker(options
							.title(title)
							.snippet(snippet)
							.position(new LatLng(lat, lng)));
				}	// else it is mine, don't display
			}
		}
	}

	/**
	 * Check google maps service
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With a resolution, Play services starts its own recovery activity; otherwise the error
		// code is shown in a toast.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, 
						CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			PopupUtils.showDebugLog("justtest", 
					"service error code: " + connectionResult.getErrorCode());
			PopupUtils.showToast(this, "Google Play services error: " + connectionResult.getErrorCode());
		}
	}

	/**
	 * call in ConnectionCallback
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// Runs after each connect from onStart; without a last fix only a toast is shown.
		Location location = locationClient.getLastLocation();
		if (location != null) {
			if (map != null) {
				// The camera is moved on the first connection only, so later reconnects do not
				// pull the view back.
				if (isFirstTimeMoveCamera) {
					isFirstTimeMoveCamera = false;
					moveCameraToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
				}
				if (checkLocationFromPref()) {
					PopupUtils.showDebugLog("justtest", "have location");
					// The location is read again through getCurrentLocation, which also checks
					// Play services, rather than reusing the value above.
					LatLng latLng = getCurrentLocation();
					if (latLng != null) {
						currentLat = latLng.latitude;
						currentLng = latLng.longitude;
						getListLocationFromServer(currentLat, currentLng);
					}
				} else {
					PopupUtils.showDebugLog("justtest", "Not have location");
					askToSendCurrentLocationToServer();
				}
			}
		} else {
			PopupUtils.showToastWithLongTime(this, R.string.activity_radar_alert_get_location_fail);
		}
	}

	@Override
	public void onDisconnected() {
	}
	
	/**
	 * Callback in asynchronous picasso request, used for marker info window
	 */
	private class MarkerCallback implements com.squareup.picasso.Callback {
		/**
		 * Each request holds its own marker, so a load finishing after its window has closed fails
		 * the isInfoWindowShown check and does nothing.
		 */
		Marker marker = null;
		MarkerCallback(Marker marker) {
			this.marker = marker;
		}
		@Override public void onSuccess() {
			// The flag is cleared before showInfoWindow because re-showing calls getInfoWindow
			// again, which starts a new Picasso load for the same marker; without it, each success
			// would re-show the window endlessly.
			if (marker != null && marker.isInfoWindowShown() && isFirstLoadMarkerImage) {
				isFirstLoadMarkerImage = false;
				marker.showInfoWindow();
			}
		}
		@Override public void onError() { }
	}
	
	/**
	 * Custom view for cluster address
	 */
	private class CustomClusterOptionsProvider implements ClusterOptionsProvider {

		/**
		 * Cluster backgrounds, paired by index with the thresholds in forCounts.
		 */
		private final int[] res = {
				R.drawable.marker_spot_1, 
				R.drawable.marker_spot_2, 
				R.drawable.marker_spot_3, 
		};

		private final int[] forCounts = {
				10, 100, 200
		};

		/**
		 * Holds up to 128 descriptors, keyed by marker count.
		 */
		private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Rect bounds = new Rect();
		/**
		 * One options object is reused, and getClusterOptions replaces its icon on each call.
		 */
		private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
		/**
		 * Decoded once in the constructor and never drawn on directly.
		 */
		private Bitmap[] baseBitmaps = new Bitmap[res.length];

		public CustomClusterOptionsProvider(Resources resources) {
			for (int i = 0; i < res.length; i++) {
				baseBitmaps[i] = BitmapFactory.decodeResource(resources, res[i]);
			}

			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(resources.getDimension(R.dimen.radar_googlemap_marker_textsize));
		}

		@Override
		public ClusterOptions getClusterOptions(List<Marker> markers) {
			// Picks the base bitmap by cluster size against forCounts: 5 markers use the first
			// drawable, 50 the second and 150 or more the third. Each icon has the count drawn on
			// it and is cached by count, so clusters of equal size share one descriptor, with at
			// most 128 kept.
			int markersCount = markers.size();
			BitmapDescriptor icon = cache.get(markersCount);
			if (icon == null) {
				int i = 0;
				Bitmap base;
				while (true) {
					base = baseBitmaps[i];
					// i is incremented inside the test. Example: 250 markers fail 10, 100 and 200,
					// then i reaches 3, the array length, so the third bitmap is kept.
					if (markersCount < forCounts[i++] || i == baseBitmaps.length) {
						break;
					}
				}

				// A mutable copy is drawn on, leaving the shared base bitmap unchanged for later
				// counts.
				Bitmap bitmap = base.copy(Bitmap.Config.ARGB_8888, true);

				String text = String.valueOf(markersCount);
				paint.getTextBounds(text, 0, text.length(), bounds);
				float x = bitmap.getWidth() / 2.0f;
				// bounds.top is negative above the baseline, so this centres the text. Example:
				// height 60, top -20, text height 20 gives y = (60-20)/2 + 20 = 40, so the text
				// spans 20 to 40.
				float y = (bitmap.getHeight() - bounds.height()) / 2.0f - bounds.top;

				Canvas canvas = new Canvas(bitmap);
				canvas.drawText(text, x, y, paint);

				icon = BitmapDescriptorFactory.fromBitmap(bitmap);
				cache.put(markersCount, icon);
			}

			return clusterOptions.icon(icon);
		}
	}
}
