/*
 * Two callbacks, one per outcome; only success also passes the bitmap and whether the cache
 * supplied it.
 */
package com.solbetor.finder.listeners;

import android.graphics.Bitmap;

/**
 * Told when a WebImageView has loaded its image, or failed to. The hash names the image.
 */
public interface ImageLoadListener {
    public void onImageLoaded(String hash, Bitmap bitmap, boolean loadedFromCache);

    public void onImageFailed(String hash);
}
