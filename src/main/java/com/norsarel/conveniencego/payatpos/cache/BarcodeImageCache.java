/*
 * Builds barcode images for cards and keeps them in one process-wide memory cache keyed by card
 * number. Callers pass a card and a callback to loadImage or forceUpdate, and each starts a
 * BarcodeImageTask. Off the main thread, the task returns the cached bitmap or encodes a new
 * CODE_128 barcode sized to the screen and stores it, then hands the drawable to the callback.
 * forceUpdate skips the lookup and overwrites the stored entry.
 */
package com.norsarel.conveniencego.payatpos.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.util.ScreenMetrics;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;
import com.norsarel.conveniencego.session.DiagnosticLogger;

/**
 * Singleton to handle querying the barcode cache
 */
public class BarcodeImageCache {
    private LruCache<String, Bitmap> lruCache;
    private Context appContext;
    private RewardCardManager cardProfile;
    private CardManager paymentProfile;
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();

    /**
     * The cache budget in kilobytes is one eighth of the heap limit: with a 64 MB maxMemory, maxKb
     * is 65536 and cacheSizeKb is 8192.
     */
    private final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private final int cacheSizeKb = maxKb / 8;
    private static BarcodeImageCache instance;

    private BarcodeImageCache(Context appContext){
        // Only the application context is kept, so the long-lived singleton does not hold the
        // Activity that was passed in.
        this.appContext = appContext.getApplicationContext();

        lruCache = new LruCache<String, Bitmap>(cacheSizeKb){
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                logEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            // LruCache calls entryRemoved both on eviction and when put replaces an existing key,
            // so each forceUpdate of a cached card also logs this line.
            protected void logEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
                logger.warn("PayAtPOSCache", "key = " + key + " has been replaced");
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

            // sizes are in kilobytes, like the cache size
            protected int sizeOfBitmap(String key, Bitmap bitmap){
                // getByteCount exists only from HONEYCOMB_MR1 on, so older versions use rowBytes ×
                // height. An 800×480 ARGB_8888 bitmap is 1,536,000 bytes, counted as 1500 KB.
                // Bitmaps under 1 KB count as 0.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                        bitmap.getByteCount() / 1024 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Synchronized so concurrent first calls create a single instance; every later call ignores
     * the context it passes.
     */
    public static synchronized BarcodeImageCache getInstance(Context context){
        if (instance == null) {
            instance = new BarcodeImageCache(context);
        }

        return instance;
    }

    public void loadImage(Card card, ImageCallback callback){
        logger.debug("PayAtPOSCache", "onGetBarcodeImage");
        try {
            // A failure fetching the card managers is only logged and the barcode task still
            // starts.
            cardProfile = RewardCardManager.getInstance(this.appContext);
            paymentProfile = CardManager.getInstance(this.appContext);
        } catch (Exception e) {
            logger.error("PayAtPOSCache", "Error", e);
        }
        new BarcodeImageTask(card, callback).executeOnExecutor(BarcodeImageTask.THREAD_POOL_EXECUTOR);
    }

    public void forceUpdate(Card card, ImageCallback callback){
        logger.debug("PayAtPOSCache", "onForceUpdate");
        try {
            cardProfile = RewardCardManager.getInstance(this.appContext);
            paymentProfile = CardManager.getInstance(this.appContext);
        } catch (Exception e) {
            logger.error("PayAtPOSCache", "Error forcing an update on a card", e);
        }
        new BarcodeImageTask(card, callback, true).executeOnExecutor(BarcodeImageTask.THREAD_POOL_EXECUTOR);

    }
    public interface ImageCallback{
        void onImageReady(Drawable barcodeImage);
    }

    public class BarcodeImageTask extends AsyncTask<Void, Void, Drawable>{
        private Card card;
        private ImageCallback callback;
        private boolean forceUpdate = false;

        public BarcodeImageTask(Card card, ImageCallback callback) {
            this.card = card;
            this.callback = callback;
            this.forceUpdate = false;
        }
        public BarcodeImageTask(Card card, ImageCallback callback, boolean forceUpdate){
            this.card = card;
            this.callback = callback;
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected Drawable loadInBackground(Void... params){ return findImage(); }

        @Override
        protected void onPostExecute(Drawable drawable) {
            deliverImage(drawable);
        }

        protected void deliverImage(Drawable result){
            // onPostExecute runs on the main thread, so the callback does too; a null result from
            // a failed encoding is passed on as is.
            if (this.callback != null)
                this.callback.onImageReady(result);
        }

        private Drawable checkMemory() {
            logger.debug("PayAtPOSCache", "checkMemory");
            Drawable toReturn = null;
            Bitmap cached = getCachedBitmap();

            if(cached != null){
                logger.debug("PayAtPOSCache", "Found image in memory");
                toReturn = new BitmapDrawable(appContext.getResources(), cached);
            }

            return toReturn;
        }

        public Bitmap getCachedBitmap(){
            // The card number is the key, so cards sharing a number share one image.
            return lruCache.get(card.getCardNumber());
        }

        public void cacheBitmap(Bitmap bitmap){
            // An existing entry is kept, so when two tasks for the same card both miss the cache,
            // the bitmap stored first stays.
            if (getCachedBitmap() == null){
                lruCache.put(card.getCardNumber(), bitmap);
            }
        }

        public Drawable findImage(){
            logger.debug("PayAtPOSCache", "Finding image in LruCache ==> " + card.getCardName());
            //check memory
            Drawable barcode = forceUpdate ? null : checkMemory();
            if (barcode == null) {
                barcode = encodeBarcode(card.getCardNumber());
            }
            if (barcode != null){
                // A forced result replaces any stored bitmap, which fires entryRemoved; otherwise
                // cacheBitmap keeps an existing entry. Both casts hold because checkMemory and
                // encodeBarcode return only BitmapDrawable.
                if (forceUpdate) {
                    lruCache.put(card.getCardNumber(), ((BitmapDrawable)barcode).getBitmap());
                } else {
                    cacheBitmap(((BitmapDrawable)barcode).getBitmap());
                }
            }
            return barcode;
        }

        private Drawable encodeBarcode(String barcodeNumber){
            Drawable barcodeImage = null;
            ScreenMetrics.Dimensions dimensions = ScreenMetrics.getDimensions(appContext);
            int height = dimensions.getHeight();
            int width = dimensions.getWidth();

            BitMatrix matrix = null;
            try {
                // A WriterException here is logged and leaves the result null, which findImage
                // then neither caches nor converts.
                matrix = new MultiFormatWriter().encode(barcodeNumber, BarcodeFormat.CODE_128, width, height);
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (image != null) {
                    // One setPixel per pixel: a 1080×1920 screen means 2,073,600 calls and an
                    // ARGB_8888 bitmap of 8,294,400 bytes, counted as 8100 KB, nearly all of an
                    // 8192 KB budget.
                    for (int i = 0; i < width; i++) {
                        for (int j = 0; j < height; j++) {
                            image.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    barcodeImage = new BitmapDrawable(appContext.getResources(), image);
                }
            } catch (WriterException e) {
                logger.error("PayAtPOSCache", "An error occured trying to encode the barcode", e);
            }

            return barcodeImage;
        }
    }
}
