// Stand-in for Google Maps' CameraUpdate: a camera move, either a target and zoom or bounds and padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Exposes target, zoom, bounds and padding, which the SDK's CameraUpdate keeps hidden.
 */
public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The new target, or null for a bounds update. */
	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}

	/** The bounds to fit, or null for a target update. */
	public LatLngBounds getBounds() {
		return bounds;
	}

	public int getPadding() {
		return padding;
	}
}
