/*
 * Wraps Universal Image Loader for avatar pictures. getImageLoader starts the library's singleton
 * the first time it is needed, and getDisplayImageOptionsForAvatar builds the cache and
 * placeholder options. loadAvatar combines both with a listener that fades a URL in only the first
 * time it is shown in this process.
 */
package com.almevia.twoqueens.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.almevia.twoqueens.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads pictures from the web through the shared Universal Image Loader.
 */
public class ImageDownloader {
	private static final int FADE_IN_DURATION_MILLIS = 500;

	private ImageDownloader() {
	}

	/**
	 * The shared loader, set up with the default configuration on first use.
	 */
	public static synchronized ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	/**
	 * Options for a user's picture, cached in memory and on disk. The no-avatar image stands in
	 * for a missing URL or a failed load, and also while loading when showStubWhileLoading is
	 * set.
	 */
	public static DisplayImageOptions getDisplayImageOptionsForAvatar(boolean showStubWhileLoading) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_no_avatar)
				.showImageOnFail(R.drawable.ic_no_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
		if (showStubWhileLoading) {
			builder.showImageOnLoading(R.drawable.ic_no_avatar);
		}
		return builder.build();
	}

	public static void loadAvatar(Context context, ImageView imageView, String url,
			boolean showStubWhileLoading) {
		// A new listener for each call costs little, because the record of URLs already shown is
		// static and shared by all of them.
		getImageLoader(context).displayImage(url, imageView,
				getDisplayImageOptionsForAvatar(showStubWhileLoading), new AnimateFirstDisplayListener());
	}

	/**
	 * Fades an image in the first time its URL is shown; later displays, e.g. from the memory
	 * cache, appear at once.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Lives as long as the process and only grows, so a URL fades in once per process even
		 * across different views.
		 */
		private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// add returns true only for a URL not yet in the set, so the check and the insert are
			// one synchronized step.
			if (displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, FADE_IN_DURATION_MILLIS);
			}
		}
	}
}
