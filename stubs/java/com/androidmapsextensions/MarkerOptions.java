// Stand-in for android-maps-extensions' MarkerOptions: the values of a marker to add.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only title, snippet and position are kept; the library's icon and anchor setters are absent.
 */
public class MarkerOptions {
	private String title;
	private String snippet;
	private LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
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
}
