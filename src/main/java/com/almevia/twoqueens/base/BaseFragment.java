/*
 * Base fragment for the app; it adds nothing beyond Fragment itself.
 */
package com.almevia.twoqueens.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
