/*
 * A Dialog whose window is set up in the constructor and whose spinner runs with show and dismiss.
 * show starts an endless one-second turn of the image around its centre, and dismiss stops it
 * before the window closes.
 */
package com.almevia.twoqueens.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Loading indicator: the given image spinning in the middle of a window with no background or
 * title. Back cancels it; a tap outside does not, since cancelling often ends the screen.
 */
public class TransparentProgressDialog extends Dialog {
	private static final long ROTATION_DURATION_MILLIS = 1000;

	private ImageView ivLoading;

	public TransparentProgressDialog(Context context, int resourceIdOfImage) {
		super(context);
		// Must come before setContentView, because window features can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		// With the window background cleared, only the image shows over the screen behind.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.CENTER);

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		ivLoading = new ImageView(context);
		ivLoading.setImageResource(resourceIdOfImage);

		FrameLayout layout = new FrameLayout(context);
		layout.addView(ivLoading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
	}

	@Override
	public void show() {
		// Started after the window is shown, so each show begins a new turn from 0 degrees.
		super.show();

		RotateAnimation rotation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		rotation.setInterpolator(new LinearInterpolator());
		// INFINITE keeps it turning until dismiss clears it, and LinearInterpolator keeps the
		// speed even with no pause at each turn.
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setDuration(ROTATION_DURATION_MILLIS);
		ivLoading.startAnimation(rotation);
	}

	@Override
	public void dismiss() {
		// Cleared first so the endless animation stops with the window. Back goes through cancel,
		// which also ends here.
		ivLoading.clearAnimation();
		super.dismiss();
	}
}
