/*
 * Caches decoded images under the MD5 of url plus key, in one synchronized map for the whole
 * process and, on request, as PNG files under cacheDir/images. save fills memory and, when
 * persisting, disk. getCachedDrawable reads memory, then disk, and moves a disk hit into memory.
 * loadDrawable adds a blocking download when both miss. Nothing is ever evicted, so every cached
 * bitmap stays reachable until the process ends.
 */
package com.solbetor.finder.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.cache.CacheKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Images by cache key, kept in memory for the life of the process and, when asked, as PNG files
 * in the app's cache directory. An entry's key is CacheKeys.create of its url followed by its key.
 */
public final class ImageCache
{
	private static final String CACHE_DIR = "images";

	/**
	 * Guarded by its own monitor. The lock is held only around map access, never while decoding or
	 * doing I/O.
	 */
	private static final Map<String, Drawable> drawables = new HashMap<>();

	/**
	 * With persist the image is also written to disk, so it outlives the process. A drawable
	 * without a bitmap is not cached.
	 */
	public static void save(BitmapDrawable drawable, String url, String key, Context context, boolean persist)
	{
		if (drawable == null || drawable.getBitmap() == null)
		{
			return;
		}

		// url and key are simply joined, so url "a/b" with key "c" and url "a/" with key "bc"
		// share one entry.
		String cacheKey = CacheKeys.create(url + key);

		synchronized (drawables)
		{
			drawables.put(cacheKey, drawable);
		}

		if (persist)
		{
			writeFile(drawable.getBitmap(), cacheKey, context);
		}
	}

	/**
	 * The cached image when there is one, otherwise downloads and caches it in memory. A failed
	 * download gives null. Runs the download on the calling thread.
	 */
	public static Drawable loadDrawable(String url, String key, Context context)
	{
		String cacheKey = CacheKeys.create(url + key);
		Drawable drawable = getCachedDrawable(cacheKey, context);

		// Two callers that miss the same key at once both download it, and the later put wins.
		if (drawable == null)
		{
			try
			{
				InputStream stream = new URL(url).openConnection().getInputStream();
				try
				{
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					if (bitmap != null)
					{
						// Only memory is filled here. A downloaded image reaches disk only through
						// save with persist.
						drawable = new BitmapDrawable(context.getResources(), bitmap);
						synchronized (drawables)
						{
							drawables.put(cacheKey, drawable);
						}
					}
				}
				finally
				{
					stream.close();
				}
			}
			catch (Exception e)
			{
				// URL and network errors are logged and give null. A response that BitmapFactory
				// cannot decode also gives null, but without a log entry.
				Logger.logErrorWithCause("ImageCache", e.getMessage(), e);
			}
		}

		return drawable;
	}

	/**
	 * Looks up a key made by CacheKeys.create: memory first, then disk. A miss gives null.
	 */
	public static Drawable getCachedDrawable(String cacheKey, Context context)
	{
		synchronized (drawables)
		{
			Drawable drawable = drawables.get(cacheKey);
			if (drawable != null)
			{
				return drawable;
			}
		}

		// The file name is the bare cache key with no extension, the same name writeFile creates.
		File file = new File(new File(context.getCacheDir(), CACHE_DIR), cacheKey);
		if (file.isFile())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null)
			{
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				synchronized (drawables)
				{
					drawables.put(cacheKey, drawable);
				}
				return drawable;
			}
		}

		return null;
	}

	private static void writeFile(Bitmap bitmap, String cacheKey, Context context)
	{
		File dir = new File(context.getCacheDir(), CACHE_DIR);
		// The result is not checked. If the directory cannot be made, opening the stream throws
		// and the catch logs it.
		dir.mkdirs();

		try
		{
			FileOutputStream out = new FileOutputStream(new File(dir, cacheKey));
			try
			{
				// PNG is lossless, so the platform ignores the quality of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			Logger.logErrorWithCause("ImageCache", e.getMessage(), e);
		}
	}
}
