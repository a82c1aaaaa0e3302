// Stand-in for android-maps-extensions' GoogleMap: keeps what the app hands it and groups nearby markers.
package com.androidmapsextensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	private static final float MAX_ZOOM = 21f;
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 480;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> added = new ArrayList<Marker>();
	private List<Marker> displayed = new ArrayList<Marker>();
	private ClusteringSettings clustering;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private boolean myLocationEnabled;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 0f;
	private Marker infoWindowMarker;
	private View infoWindowView;
	private View view;

	GoogleMap() {
	}

	/** The map's view, whose size is the viewport when fitting bounds. */
	void setView(View view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public synchronized void setClustering(ClusteringSettings settings) {
		clustering = settings;
		regroup();
	}

	public ClusteringSettings getClustering() {
		return clustering;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Copies the options' current values into a new marker. */
	public synchronized Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options.getTitle(), options.getSnippet(), options.getPosition(), null, null);
		added.add(marker);
		regroup();
		return marker;
	}

	public synchronized void clear() {
		added.clear();
		regroup();
	}

	public float getMaxZoomLevel() {
		// Fixed at 21 in this stub, where the real map reports a maximum that depends on the map
		// type and the place shown.
		return MAX_ZOOM;
	}

	/** Applies the move at once: a target and zoom, or the center of bounds at a zoom that fits them. */
	public synchronized void animateCamera(CameraUpdate update) {
		LatLngBounds bounds = update.getBounds();
		if (bounds == null) {
			cameraTarget = update.getTarget();
			setZoom(update.getZoom());
			return;
		}
		// A view not yet laid out falls back to 320 by 480 here, where the real map throws
		// IllegalStateException for a bounds update before layout.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
		double spanX = worldX(bounds.northeast, 0) - worldX(bounds.southwest, 0);
		double spanY = worldY(bounds.southwest, 0) - worldY(bounds.northeast, 0);
		double fitX = Math.max(1, width - 2 * update.getPadding()) / spanX;
		double fitY = Math.max(1, height - 2 * update.getPadding()) / spanY;
		// A single point gives an infinite fit, which the clamp turns into the maximum zoom.
		double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
		cameraTarget = bounds.getCenter();
		setZoom((float) zoom);
	}

	/** The markers as now displayed: plain markers and cluster markers. */
	public synchronized List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(displayed));
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	/** The user clicking the info window of the marker. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** The marker whose info window is shown, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The view last shown as an info window (null when the adapter gave none). */
	public View getInfoWindowView() {
		return infoWindowView;
	}

	void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowView = window;
		infoWindowMarker = marker;
	}

	void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
		}
	}

	private void setZoom(float zoom) {
		float clamped = Math.max(0f, Math.min(MAX_ZOOM, zoom));
		if (clamped != cameraZoom) {
			cameraZoom = clamped;
			regroup();
		}
	}

	/** Greedy grouping: each marker not yet grouped takes in the others within clusterSize pixels of it. */
	private void regroup() {
		List<Marker> result = new ArrayList<Marker>();
		if (clustering == null || !clustering.isEnabled()) {
			result.addAll(added);
		} else {
			double size = clustering.getClusterSize();
			boolean[] taken = new boolean[added.size()];
			for (int i = 0; i < added.size(); i++) {
				if (taken[i]) {
					continue;
				}
				Marker seed = added.get(i);
				List<Marker> group = new ArrayList<Marker>();
				group.add(seed);
				for (int j = i + 1; j < added.size(); j++) {
					Marker other = added.get(j);
					if (!taken[j] && Math.hypot(worldX(other.getPosition(), cameraZoom) - worldX(seed.getPosition(), cameraZoom),
							worldY(other.getPosition(), cameraZoom) - worldY(seed.getPosition(), cameraZoom)) <= size) {
						taken[j] = true;
						group.add(other);
					}
				}
				result.add(group.size() == 1 ? seed : newCluster(group));
			}
		}
		displayed = result;
		if (infoWindowMarker != null && !displayed.contains(infoWindowMarker)) {
			infoWindowMarker = null;
		}
	}

	private Marker newCluster(List<Marker> group) {
		double lat = 0;
		double lng = 0;
		for (Marker m : group) {
			lat += m.getPosition().latitude;
			lng += m.getPosition().longitude;
		}
		BitmapDescriptor icon = null;
		ClusterOptionsProvider provider = clustering.getClusterOptionsProvider();
		if (provider != null) {
			ClusterOptions options = provider.getClusterOptions(new ArrayList<Marker>(group));
			icon = options == null ? null : options.getIcon();
		}
		return new Marker(this, null, null, new LatLng(lat / group.size(), lng / group.size()), group, icon);
	}

	/** Web-Mercator pixel x at the zoom (world is 256 * 2^zoom pixels wide). */
	private static double worldX(LatLng p, float zoom) {
		return (p.longitude + 180) / 360 * 256 * Math.pow(2, zoom);
	}

	private static double worldY(LatLng p, float zoom) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
	}
}
