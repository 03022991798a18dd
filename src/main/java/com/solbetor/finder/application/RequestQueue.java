/*
 * Wraps the static ImageCache with a few entry points and holds two references of its own.
 * Resources are decoded on a cache miss and saved under their id as text, while URL images go
 * through ImageCache.loadDrawable or the URL overload of cacheBitmap. The background and thumbnail
 * fields live only as long as this object, and each store replaces the last one. getImageUrls
 * reads a list from the app preferences, not from the cache.
 */
package com.solbetor.finder.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solbetor.finder.util.cache.CacheKeys;
import com.solbetor.finder.util.images.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's image store, held by GBApplication. Images go into ImageCache: a resource under its
 * id as text, a remote image under its URL. It also keeps the last stored background and the
 * last full-size bitmap shown.
 */
public class RequestQueue {
    private Drawable background;
    private Bitmap thumbnail;

    /**
     * The resource decoded with the given pixel format, or null when it cannot be decoded.
     */
    public Drawable loadDrawable(int resId, Bitmap.Config config, Context context) {
        String key = Integer.toString(resId);
        // A hit returns the drawable as it was first cached, even when a different config is
        // passed now.
        Drawable drawable = ImageCache.getCachedDrawable(CacheKeys.create(key), context);
        if (drawable == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            // decodeResource returns null when the resource cannot be decoded as a bitmap; nothing
            // is cached then, so the next call tries again. Example: resId 42 is looked up and
            // saved under "42".
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                ImageCache.save((BitmapDrawable) drawable, "", key, context, false);
            }
        }
        return drawable;
    }

    public Bitmap loadBitmap(int resId, Context context) {
        Drawable drawable = loadDrawable(resId, Bitmap.Config.ARGB_8888, context);
        // A cached entry that is not a BitmapDrawable also yields null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Downloads the image into the cache; runs on the calling thread.
     */
    public Drawable loadImage(String url, Context context) {
        return ImageCache.loadDrawable(url, "", context);
    }

    /**
     * A key made by CacheKeys.create; null on a miss.
     */
    public Drawable getCachedDrawable(String key, Context context) {
        return ImageCache.getCachedDrawable(key, context);
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        GBApplication app = GBApplication.getInstance();
        // Uses the application both for resources and as the context, so no caller context is
        // needed; the url is empty and the key is given, the reverse of the URL overload.
        ImageCache.save(new BitmapDrawable(app.getResources(), bitmap), "", key, app, false);
    }

    /**
     * Caches an image loaded from a URL. Without replace an image already cached is kept; with
     * persist it is also written to disk.
     */
    public void cacheBitmap(Bitmap bitmap, String url, boolean replace, Context context, boolean persist) {
        // With replace false, an image already cached wins, so a second call with the same url and
        // replace false changes nothing.
        if (replace || ImageCache.getCachedDrawable(CacheKeys.create(url), context) == null) {
            ImageCache.save(new BitmapDrawable(context.getResources(), bitmap), url, "", context, persist);
        }
    }

    /**
     * Keeps the bitmap as the background of the screens.
     */
    public void storeBitmap(Bitmap bitmap, Context context) {
        background = new BitmapDrawable(context.getResources(), bitmap);
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * Keeps a reference to the latest photo or barcode shown full size, so it is not collected
     * while on screen.
     */
    public void saveThumbnail(Bitmap bitmap, Context context) {
        thumbnail = bitmap;
    }

    /**
     * The image URLs configured under the key, or an empty list.
     */
    public List<String> getImageUrls(String key) {
        List<String> urls = new ArrayList<String>();
        // Any value that is not a List gives an empty list; each element becomes text through
        // String.valueOf, so a null element becomes "null".
        Object value = GBApplication.getInstance().getPreferences().getValue(key, -1);
        if (value instanceof List) {
            for (Object url : (List<?>) value) {
                urls.add(String.valueOf(url));
            }
        }
        return urls;
    }
}
