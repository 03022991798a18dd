/*
 * Moves image loading off the calling thread by starting a new Thread for every request, while the
 * RequestQueue does the actual loading, caching and storing. Nothing waits for these threads or
 * limits how many run at once, so callers return immediately and results appear only through the
 * queue.
 */
package com.solbetor.finder.helpers.preload;

import android.content.Context;
import android.graphics.Bitmap;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.interfaces.BackgroundTask;
import com.solbetor.finder.util.BitmapScaler;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.Logger;

import java.util.List;

public class ImageLoader {

    private GBApplication application;
    private RequestQueue callbacks;

    public ImageLoader(RequestQueue callbacks) {
        this.callbacks = callbacks;
        application = GBApplication.getInstance();
    }

    public void runInBackground(final BackgroundTask task) {
        // A null task is ignored; otherwise execute runs on a fresh thread.
        if (task != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.execute();
                }
            }).start();
        }
    }

    public void loadBitmapAsync(final int resId, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callbacks.loadBitmap(resId, context);
            }
        }).start();
    }

    public void loadImageAsync(final String url, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callbacks.loadImage(url, context);
            }
        }).start();
    }

    public void loadScaledBitmap(final int resId, final int width, final int height, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = BitmapScaler.scaleResource(width, height, resId, application.getResources());
                    // Only a bitmap that passes isValidBitmap is cached, under the resource id as
                    // a decimal string, and stored; an OutOfMemoryError while scaling is logged
                    // and that load is dropped.
                    if (BitmapScaler.isValidBitmap(bitmap)) {
                        callbacks.cacheBitmap(Integer.toString(resId), bitmap);
                        callbacks.storeBitmap(bitmap, context);
                    }
                } catch (OutOfMemoryError e) {
                    Logger.logException(getClass().getSimpleName(), e);
                }
            }
        }).start();
    }

    public void loadImagesAsync(final String key, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL list is read on the outer thread, then each URL gets its own thread; a
                // null or empty list starts none. Example: three URLs start four threads in all.
                final List<String> urls = callbacks.getImageUrls(key);
                if (!CollectionUtils.isEmpty(urls)) {
                    for (final String url : urls) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                callbacks.loadImage(url, context);
                            }
                        }).start();
                    }
                }
            }
        }).start();
    }
}
