// Stand-in for android-maps-extensions' ClusteringSettings: how the map groups nearby markers.
package com.androidmapsextensions;

public class ClusteringSettings {
	private boolean addMarkersDynamically;
	private ClusterOptionsProvider clusterOptionsProvider;
	private double clusterSize = 180;
	private boolean enabled = true;

	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}

	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
		this.clusterOptionsProvider = provider;
		return this;
	}

	/** Markers within this many pixels of each other are grouped. */
	public ClusteringSettings clusterSize(double clusterSize) {
		this.clusterSize = clusterSize;
		return this;
	}

	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isAddMarkersDynamically() {
		return addMarkersDynamically;
	}

	public ClusterOptionsProvider getClusterOptionsProvider() {
		return clusterOptionsProvider;
	}

	public double getClusterSize() {
		return clusterSize;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
