/*
 * Maps each EXIF orientation code to a Matrix and applies it with Bitmap.createBitmap, which
 * returns a new upright bitmap and leaves the input unchanged.
 */
package com.almevia.twoqueens.utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ImageConvertUtil {

	private ImageConvertUtil() {
	}

	/**
	 * Turns a bitmap upright for the given EXIF orientation. Normal, unknown or null input is
	 * returned as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		if (bitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale(1, -1);
				break;
			// postScale acts after the rotation: turning 90 degrees and then flipping horizontally
			// gives this diagonal mirror.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				// Mirror along the top-left to bottom-right diagonal
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				// Mirror along the top-right to bottom-left diagonal
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			// ORIENTATION_NORMAL, ORIENTATION_UNDEFINED and any unknown code skip the copy.
			default:
				return bitmap;
		}

		// The true filter argument smooths the result. Width and height swap in the 90-degree
		// cases, so 400 x 300 becomes 300 x 400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
