/*
 * Gives an ImageView the library's zoom and pan through its superclass, under this app's package.
 */
package com.almevia.twoqueens.photoview;

import android.widget.ImageView;

/**
 * Pinch-zoom and pan for a plain ImageView, as given by the PhotoView library.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
