/*
 * Loads a picture file at reduced size in two decodes, one for bounds only and one at the chosen
 * sample size. When asked, it then rotates the result by its EXIF orientation.
 */
package com.ralrorel.ralrorel.enterprise.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapHelper {

	/**
	 * Decodes with the largest power-of-two sample size that keeps the longer side at least
	 * maxSize, and turns the picture upright by its EXIF orientation when rotate is set. Returns
	 * null when the file cannot be decoded.
	 */
	public static Bitmap LoadImageFromFile(String filePath, int maxSize, boolean rotate) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int longerSide = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Example: 4000x3000 with maxSize 1000. 4000/2=2000 and 4000/4=1000 both pass, 4000/8=500
		// stops, so inSampleSize is 4 and the bitmap is about 1000x750.
		while (longerSide / (options.inSampleSize * 2) >= maxSize)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null || !rotate)
			return bitmap;

		int degrees;
		switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			// Other orientations, including the mirrored ones, keep the picture as decoded.
			default:
				return bitmap;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the source itself, so the source is recycled only when a new
		// bitmap was made.
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}
}
