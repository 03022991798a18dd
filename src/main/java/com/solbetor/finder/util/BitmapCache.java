/*
 * Loads bitmaps by URL and keeps a process-wide map of weak references, keyed by an MD5 hex string
 * of the file name, with files in the app cache directory behind it. loadBitmap looks in memory
 * first, then on disk or over the network, and it stores the URL it used in Preferences so that a
 * later call can tell whether the URL changed. loadBitmapByName passes that stored URL back in as
 * the previous URL. A private lock object guards the map, and getInstance is synchronized on the
 * class.
 */
package com.solbetor.finder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solbetor.finder.Preferences;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class BitmapCache {
	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static BitmapCache instance = null;
	private final Object lock = new Object();
	
	/**
	 * With weak values, the garbage collector can reclaim a bitmap that no caller still holds;
	 * getCachedBitmap removes cleared entries when it finds them.
	 */
	private final HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();
	
	public static interface BitmapSource{};
	
	private BitmapCache() {
		new HashMap<>();
	}
	
	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		
		return instance;
	}
	
	/**
	 * Returns the digest as a base-16 string, or the input unchanged if the platform has no MD5.
	 */
	private String md5(String s) {		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			BigInteger i = new BigInteger(digest.digest());
			return i.toString(16);
		} catch(NoSuchAlgorithmException e) {
			return s;
		}
	}
	
	/**
	 * Returns null on a miss or when the bitmap has been collected; in the second case the stale
	 * entry is removed while the lock is held.
	 */
	private Bitmap getCachedBitmap(final String name) {
		synchronized(this.lock) {
			if (this.bitmapCache.containsKey(name)) {
				WeakReference<Bitmap> ref = this.bitmapCache.get(name);
				if (ref != null) {
					Bitmap bitmap = ref.get();
					if (bitmap == null) {
						this.bitmapCache.remove(name);
					}
					return bitmap;
				}
			}
		
		}
		
		return null;
	}
	
	public Bitmap loadBitmap(final String existingUrl, final String specifiedUrl, final String filename, final Context context) {
		Bitmap bitmap = null;
		
		Preferences preferences = new Preferences(context);
		
		try {
		
			boolean noImageInCacheOrDisk = true;
			
			// Memory is checked only when the previous URL equals the requested one, so a changed
			// or absent previous URL always forces a reload.
			if ((existingUrl != null && specifiedUrl.equals(existingUrl)) && (bitmap = this.getCachedBitmap(md5(filename))) != null) {
				noImageInCacheOrDisk = false;
			}
			
			String bitmapFilename = md5(filename);
			
			final File fileCache = new File(context.getCacheDir(), bitmapFilename);
			
			if (noImageInCacheOrDisk) {
				boolean shouldRemoveCachedImage = false;

				// A changed or absent previous URL deletes the disk copy, and a true result from
				// delete makes the next branch skip the file and download instead.
				if (existingUrl == null || !specifiedUrl.equals(existingUrl)) {
					shouldRemoveCachedImage = fileCache.delete();
				}
				
				if (existingUrl != null) {
					if (!shouldRemoveCachedImage && fileCache.exists()) {
						bitmap = BitmapFactory.decodeFile(fileCache.getAbsolutePath());
					} else {
						URLConnection connection = (new URL(specifiedUrl)).openConnection();
						InputStream stream = connection.getInputStream();
						bitmap = ViewFactory.decodeStream(context.getResources(), stream);
					}
				} else {
					URLConnection connection = (new URL(specifiedUrl)).openConnection();
					InputStream stream = connection.getInputStream();
					bitmap = ViewFactory.decodeStream(context.getResources(), stream);
				}
				
				// If decoding fails, a weak reference to null is stored, and getCachedBitmap
				// treats that as a miss.
				synchronized(this.lock) {
					this.bitmapCache.put(md5(filename), new WeakReference<Bitmap>(bitmap));
				}
				preferences.setBitmapUrl(filename, specifiedUrl);
			}
		} catch (RuntimeException e) {
			// unchecked failures are passed on to the caller
			throw e;
	    } catch (Exception e) {
	    	 // Checked failures such as network or I/O errors are only logged, and the method then
	    	 // returns whatever bitmap was assigned so far, usually null.
	    	 Logger.logErrorWithCause(getClass().getName(), e.getMessage(), e);
	     }
		
		return bitmap;
	}

	
	/**
	 * Stores under name plus "_bitmap". The URL held in preferences becomes loadBitmap's previous
	 * URL, and this method's existingUrl is the URL to load. A null name returns null without
	 * loading anything.
	 */
	public Bitmap loadBitmapByName(final String existingUrl, final String name, final BitmapSource dataSource, final Context context) {
		Bitmap bitmap = null;
		
		Preferences preferences = new Preferences(context);
		
		if (name != null) {
			String filename = name + "_bitmap";
			bitmap = loadBitmap(preferences.getBitmapUrl(filename), existingUrl, filename, context);
		}

		return bitmap;
	}
}
