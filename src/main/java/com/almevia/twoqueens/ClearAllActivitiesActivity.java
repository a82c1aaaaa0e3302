/*
 * An activity that closes itself as soon as it is created, showing nothing.
 */
package com.almevia.twoqueens;

import android.app.Activity;
import android.os.Bundle;

public class ClearAllActivitiesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish immediately
		finish();
	}

}
