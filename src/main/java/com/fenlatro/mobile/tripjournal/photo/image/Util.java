package com.fenlatro.mobile.tripjournal.photo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Helpers for decoding and shrinking images.
 */
public class Util {

	/**
	 * The index of value in array, or -1 when it is not there.
	 */
	public static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			// A null element throws NullPointerException; a null value is never found.
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The sample size for decoding an image whose bounds a bounds-only decode has put in options:
	 * the largest power of two that still keeps the shorter side of the decoded image at least
	 * target pixels. At least 1.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target) {
		int shorterSide = Math.min(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// With a target of 0 or less, the image is decoded at full size.
		if (target > 0) {
			// Doubling stops before the shorter side drops under target: 2000 pixels with target
			// 400 give 4, decoding 500.
			while (shorterSide / (sampleSize * 2) >= target) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	/**
	 * Scales source so that its shorter side fits the thumbnail and crops the centre to width x
	 * height. The source is recycled only when recycle is set.
	 */
	public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		// The centre part of the source with the thumbnail's aspect ratio.
		int cropWidth = sourceWidth;
		int cropHeight = sourceHeight;
		// Compared as longs so products of large sizes cannot overflow; 400x300 into 96x96 crops a
		// 300x300 centre at left 50.
		if ((long) sourceWidth * height > (long) sourceHeight * width) {
			cropWidth = (int) ((long) sourceHeight * width / height);
		} else {
			cropHeight = (int) ((long) sourceWidth * height / width);
		}
		int left = (sourceWidth - cropWidth) / 2;
		int top = (sourceHeight - cropHeight) / 2;

		Matrix matrix = new Matrix();
		matrix.setScale((float) width / cropWidth, (float) height / cropHeight);
		Bitmap miniThumb = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight, matrix, true);
		// createBitmap hands back the source itself when there is nothing to crop or scale.
		if (recycle && miniThumb != source) {
			source.recycle();
		}
		return miniThumb;
	}
}
