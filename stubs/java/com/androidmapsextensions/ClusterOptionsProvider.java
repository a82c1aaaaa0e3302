// Stand-in for android-maps-extensions' ClusterOptionsProvider: the app's look for each cluster marker.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
	ClusterOptions getClusterOptions(List<Marker> markers);
}
