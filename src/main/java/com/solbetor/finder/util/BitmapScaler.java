/*
 * Static bitmap helpers: size-aware decoding of resources, screen-fit and density scaling,
 * validity checks and a JPEG/Base64 round trip. Every scale variant computes a factor and calls
 * scaleBitmap, which returns the input itself when it would not change it. A caller therefore
 * cannot assume it holds a new bitmap, and should compare the result with the input before
 * recycling either one.
 */
package com.solbetor.finder.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public abstract class BitmapScaler
{
	/**
	 * JPEG is lossy, so decode(encode(b)) gives a similar but not identical bitmap.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * Decodes with the largest power-of-two sample size that keeps the image at least width x
	 * height, then scales it to exactly width x height.
	 */
	public static Bitmap scaleResource(int width, int height, int resId, Resources resources)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);

		int sampleSize = 1;
		if (width > 0 && height > 0)
		{
			// For a 2000 x 1500 image into 400 x 300, a sample of 2 gives 1000 x 750 and 4 gives
			// 500 x 375; 8 would give 250, under 400, so 4 is kept and the bitmap is then scaled
			// to 400 x 300.
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
			{
				sampleSize *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);

		// A failed decode gives null. A non-positive size returns the decode at sample 1,
		// unscaled.
		if (bitmap == null || width <= 0 || height <= 0)
		{
			return bitmap;
		}
		// Both sides are forced to the target, so the aspect ratio changes when it differs from
		// the image's.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static boolean isValidBitmap(Bitmap bitmap)
	{
		// A recycled bitmap has no pixels left and cannot be drawn.
		return bitmap != null && !bitmap.isRecycled();
	}

	public static void recycle(Bitmap bitmap)
	{
		if (isValidBitmap(bitmap))
		{
			bitmap.recycle();
		}
	}

	/**
	 * Scales a bitmap drawable by the screen density, so an image of 100 pixels covers 100 dp. Other
	 * drawables are returned unchanged.
	 */
	public static Drawable scale(Drawable drawable)
	{
		if (!(drawable instanceof BitmapDrawable) || !isValidBitmap(((BitmapDrawable) drawable).getBitmap()))
		{
			return drawable;
		}

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// With a density of 2.0, a 100-pixel side becomes 200 pixels.
		Bitmap scaled = scaleBitmap(bitmap, 0, metrics.density);
		BitmapDrawable result = new BitmapDrawable(Resources.getSystem(), scaled);
		result.setTargetDensity(metrics);
		return result;
	}

	/**
	 * Fits the bitmap inside the screen with its long side along the screen's long side, keeping
	 * the aspect ratio. A bitmap that already fits is scaled up to touch the bounds.
	 */
	public static Bitmap scale(Bitmap bitmap)
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Long and short sides are taken regardless of the screen's current rotation.
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

		// Square and landscape bitmaps go along the long side. On a 1080 x 1920 screen, a 4000 x
		// 3000 bitmap gets min(1920/4000, 1080/3000) = 0.36 and becomes 1440 x 1080.
		if (bitmap.getWidth() >= bitmap.getHeight())
		{
			return scaleBitmap(bitmap, 0, calculateScaleFactor(bitmap, longSide, shortSide));
		}
		return scaleBitmap(bitmap, 0, calculateScaleFactor(bitmap, shortSide, longSide));
	}

	/**
	 * Multiplies both sides by factor, for example 0.5 halves each side.
	 */
	public static Bitmap scale(Bitmap bitmap, double factor)
	{
		return scaleBitmap(bitmap, 0, (float) factor);
	}

	/**
	 * The factor that fits the bitmap inside width x height without changing its aspect ratio:
	 * 400 x 200 into 100 x 100 gives 0.25.
	 */
	public static float calculateScaleFactor(Bitmap bitmap, int width, int height)
	{
		// Float division; integer division would give 0 for any bitmap larger than the bounds.
		float widthFactor = (float) width / bitmap.getWidth();
		float heightFactor = (float) height / bitmap.getHeight();
		// The smaller factor lets the tighter side decide, so the other side stays within its
		// bound.
		return Math.min(widthFactor, heightFactor);
	}

	/**
	 * Scales by factor and turns the bitmap clockwise by orientation degrees in one pass. A
	 * factor of 1 and orientation 0 gives the bitmap itself.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int orientation, float factor)
	{
		// An exact float comparison returns the same object, not a copy.
		if (orientation == 0 && factor == 1.0f)
		{
			return bitmap;
		}

		Matrix matrix = new Matrix();
		// postScale then postRotate: the matrix scales first and rotates the scaled image.
		// createBitmap sizes the result to the transformed bounds.
		matrix.postScale(factor, factor);
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The bitmap as a JPEG in Base64, without line breaks.
	 */
	public static String encode(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Reverses encode. Text that is not an image gives null.
	 */
	public static Bitmap decode(String encoded)
	{
		// Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException before
		// any image decoding is tried.
		byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
