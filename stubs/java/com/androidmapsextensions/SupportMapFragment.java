// Stand-in for android-maps-extensions' SupportMapFragment: a plain view holding the stand-in map.
package com.androidmapsextensions;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		getExtendedMap().setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		getExtendedMap().setView(null);
		super.onDestroyView();
	}

	public GoogleMap getExtendedMap() {
		// Builds a map even before any view exists, unlike the library, whose map stays null until
		// Google's map is ready.
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
