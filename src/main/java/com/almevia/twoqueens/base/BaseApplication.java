/*
 * Sets the default Calligraphy configuration at app start, with font paths taken from the fontPath
 * attribute.
 */
package com.almevia.twoqueens.base;

import android.app.Application;

import com.almevia.twoqueens.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BaseApplication extends Application 
{
	@Override
    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.initDefault(R.attr.fontPath);
    }
}
