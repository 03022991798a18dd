/*
 * Process-wide store for the images the UI draws, kept in one lazily created instance. The header,
 * background and pump screen images are either given directly or loaded on first get from a
 * resource id, using a default id when none is set. Ad images are decoded in bulk by preload and
 * read back by position through soft references, which the VM may clear under memory pressure.
 */
package com.norsarel.conveniencego.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The branding images of the host app (background, header, pump confirmation screen), given to
 * Congo.register as resource ids or drawables, and the advertisement images of the current site.
 * A drawable that was not given is loaded from its resource id on first use.
 */
public class ImageCache {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static ImageCache instance;

    /**
     * The application context outlives any activity, so the singleton keeps no activity alive.
     */
    private Context context;

    /**
     * Zero means no id was given, since Android never assigns resource id 0.
     */
    private int backgroundId;
    private int defaultBackgroundId;
    private int headerId;
    private int defaultHeaderId;
    private int pumpConfirmationId;

    private Drawable backgroundDrawable;
    private Drawable headerDrawable;
    private Drawable pumpConfirmationDrawable;

    /**
     * Soft references let the VM free decoded bitmaps when memory runs low, after which get()
     * returns null.
     */
    private List<SoftReference<Drawable>> images = new ArrayList<SoftReference<Drawable>>();

    private ImageCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public void setDefaultBackgroundId(int defaultBackgroundId) {
        this.defaultBackgroundId = defaultBackgroundId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setDefaultHeaderId(int defaultHeaderId) {
        this.defaultHeaderId = defaultHeaderId;
    }

    public void setPumpConfirmationId(int pumpConfirmationId) {
        this.pumpConfirmationId = pumpConfirmationId;
    }

    public int getPumpConfirmationId() {
        return pumpConfirmationId;
    }

    /**
     * A drawable set here wins over any id; setting null makes the next get load from the id
     * again. Changing an id after a drawable is loaded has no effect until the drawable is
     * cleared.
     */
    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

    public Drawable getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            // Example: backgroundId 0 and a default id D load D, while a set id loads that id.
            // With both ids 0 the result is null and stays null, so every call tries again.
            backgroundDrawable = load(backgroundId != 0 ? backgroundId : defaultBackgroundId);
        }
        return backgroundDrawable;
    }

    public void setHeaderDrawable(Drawable headerDrawable) {
        this.headerDrawable = headerDrawable;
    }

    public Drawable getHeaderDrawable() {
        if (headerDrawable == null) {
            headerDrawable = load(headerId != 0 ? headerId : defaultHeaderId);
        }
        return headerDrawable;
    }

    public void setPumpConfirmationDrawable(Drawable pumpConfirmationDrawable) {
        this.pumpConfirmationDrawable = pumpConfirmationDrawable;
    }

    public Drawable getPumpConfirmationDrawable() {
        if (pumpConfirmationDrawable == null) {
            // Unlike header and background, there is no default id, so an unset id gives null.
            pumpConfirmationDrawable = load(pumpConfirmationId);
        }
        return pumpConfirmationDrawable;
    }

    /**
     * ContextCompat throws Resources.NotFoundException for a nonzero id that names no drawable.
     */
    private Drawable load(int id) {
        return (id != 0) ? ContextCompat.getDrawable(context, id) : null;
    }

    /**
     * Decodes the image file of each ad (its "image" entry, a file name in directory) in ad order,
     * replacing the images of an earlier preload. A file that cannot be decoded gives a null
     * image.
     */
    public synchronized void preload(JSONArray ads, String directory) {
        // A new list is assigned rather than the old one cleared, so references handed out from an
        // earlier preload keep their images.
        images = new ArrayList<SoftReference<Drawable>>();
        // A null array leaves the list empty, and every later getImage call then throws.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            // An entry that is not an object still gets a slot holding null, so list positions
            // keep matching ad positions.
            JSONObject ad = ads.optJSONObject(i);
            Drawable drawable = null;
            if (ad != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(new File(directory, ad.optString("image")).getPath());
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
            // Null drawables are wrapped too, so a null from get() means either a failed decode or
            // a reference the VM cleared.
            images.add(new SoftReference<Drawable>(drawable));
        }
    }

    /**
     * The image of the ad at this position of the last preload.
     */
    public synchronized SoftReference<Drawable> getImage(int index) {
        // An index outside the last preload's ads throws IndexOutOfBoundsException.
        return images.get(index);
    }
}
