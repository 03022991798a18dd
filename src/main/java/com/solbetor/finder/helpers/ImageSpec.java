/*
 * An immutable bundle of image layer resources, a fallback image and a style key, used by code
 * that draws a tinted view.
 */
package com.solbetor.finder.helpers;

/**
 * Which image layers to draw for a view and the style that tints them; the default image stands
 * in when no style is stored under the key.
 */
public class ImageSpec
{
	private final int[] images;
	private final int defaultImage;
	private final String styleKey;

	public ImageSpec(int[] images, int defaultImage, String styleKey)
	{
		// The array is kept as given, not copied, so later changes by the caller show through
		// getImages.
		this.images = images;
		this.defaultImage = defaultImage;
		this.styleKey = styleKey;
	}

	public int[] getImages()
	{
		return images;
	}

	public int getDefaultImage()
	{
		return defaultImage;
	}

	public String getStyleKey()
	{
		return styleKey;
	}
}
