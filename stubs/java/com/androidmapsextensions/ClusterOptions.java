// Stand-in for android-maps-extensions' ClusterOptions: icon and anchor of a cluster marker.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private BitmapDescriptor icon;

	public ClusterOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
