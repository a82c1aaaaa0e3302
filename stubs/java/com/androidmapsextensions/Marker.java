// Stand-in for android-maps-extensions' Marker: a plain marker or a cluster marker grouping several.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Marker {
	private final GoogleMap map;
	private final String title;
	private final String snippet;
	private final LatLng position;
	private final List<Marker> grouped;
	private final BitmapDescriptor icon;

	Marker(GoogleMap map, String title, String snippet, LatLng position, List<Marker> grouped, BitmapDescriptor icon) {
		this.map = map;
		this.title = title;
		this.snippet = snippet;
		this.position = position;
		this.grouped = grouped;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isCluster() {
		return grouped != null;
	}

	/** For a cluster: a new mutable list of the grouped markers; null for a plain marker. */
	public List<Marker> getMarkers() {
		return grouped == null ? null : new ArrayList<Marker>(grouped);
	}

	/** For a cluster: the icon the app's ClusterOptionsProvider gave; null for a plain marker. */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** The user tapping this marker: the map asks its InfoWindowAdapter for the window. */
	public void showInfoWindow() {
		// Nothing is drawn: the map only records the adapter's view, where the real marker shows
		// the window on screen.
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	@Override
	public String toString() {
		return isCluster() ? "Marker{cluster of " + grouped.size() + " at " + position + "}"
				: "Marker{title=" + title + ", position=" + position + "}";
	}
}
