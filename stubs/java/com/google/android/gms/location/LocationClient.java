// Stand-in for Google Play services' LocationClient: last location comes from the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * The failure listener is dropped and disconnect does nothing; the SDK client connects
 * asynchronously and can report a failed connection.
 */
public class LocationClient {
	private static final String[] PROVIDERS = {
		LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
	};

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Connects at once and calls onConnected(null) on the calling thread. */
	public void connect() {
		if (callbacks != null) {
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
	}

	/** The newest last known location of the GPS, network and passive providers; null if none. */
	public Location getLastLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : PROVIDERS) {
			Location location;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException | IllegalArgumentException e) {
				location = null;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
