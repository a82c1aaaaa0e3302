/*
 * Common base for the app's activities: it wraps the context with CalligraphyContextWrapper so the
 * font settings apply, and removes the window title bar.
 */
package com.almevia.twoqueens.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the default title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	 protected void attachBaseContext(Context newBase) {
	   super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	 }
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 // The back key returns false without calling super, so the default back handling is
    	 // skipped and subclasses must close the screen themselves.
    	 if ( keyCode == KeyEvent.KEYCODE_BACK ) {

         } else {
        	 return super.onKeyDown(keyCode, event);
         }
    	return false;
    }
}
