/*
 * One decode call whose boolean lets each caller choose, per request, whether the cache takes
 * part.
 */
package com.solbetor.finder.interfaces;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * Decodes bitmaps from resources, optionally through a cache.
 */
public interface BitmapProvider {
    public Bitmap decodeResource(Resources resources, int resId, boolean cached);
}
