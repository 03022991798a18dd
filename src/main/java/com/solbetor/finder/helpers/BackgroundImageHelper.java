/*
 * Keeps one static blurred background drawable for all screens. prepare fetches it from the image
 * cache, and getBackground hands it out.
 */
package com.solbetor.finder.helpers;

import android.graphics.drawable.Drawable;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.util.cache.CacheKeys;

/**
 * Holds the blurred background the screens draw behind their content.
 */
public final class BackgroundImageHelper
{
	private static final String BLURRED_IMAGE = "blurred_image.jpg";

	private static Drawable background;

	/**
	 * Takes the blurred image from the image cache. Before it has loaded, the background is null
	 * and screens keep their plain colour.
	 */
	public static void prepare()
	{
		GBApplication app = GBApplication.getInstance();
		// Each call replaces the stored drawable, so calling prepare again after the image has
		// loaded picks it up.
		background = app.getImageCache().getCachedDrawable(CacheKeys.create(BLURRED_IMAGE), app);
	}

	public static Drawable getBackground()
	{
		return background;
	}
}
