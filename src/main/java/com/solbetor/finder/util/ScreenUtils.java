/*
 * Reads screen properties from the context's resources and window manager: orientation, pixel
 * size, density as a server code or a bucket name, and resolution text. It also tags an activity's
 * intent by identity and sets up a window for showing a barcode. Every method reads the current
 * configuration when called, so results change after rotation or another configuration change.
 */
package com.solbetor.finder.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class ScreenUtils
{
	// Display type codes the server uses for density buckets
	private static final int DISPLAY_TYPE_ANDROID_LDPI = 3;
	private static final int DISPLAY_TYPE_ANDROID_MDPI = 4;
	private static final int DISPLAY_TYPE_ANDROID_HDPI = 5;
	private static final int DISPLAY_TYPE_ANDROID_XHDPI = 7;
	private static final int DISPLAY_TYPE_ANDROID_XXHDPI = 8;
	private static final int DISPLAY_TYPE_ANDROID_XXXHDPI = 11;

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public static int getOrientation(Context context)
	{
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * The usable display area in pixels, which may exclude system bars.
	 */
	public static Point getScreenSize(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// getSize fills the Point passed to it, so each call makes a fresh Point and callers never
		// share one.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static int getScreenWidth(Context context)
	{
		// Each call queries the display again, so width and height swap after rotation.
		return getScreenSize(context).x;
	}

	public static int getScreenHeight(Context context)
	{
		return getScreenSize(context).y;
	}

	/**
	 * The carousel shows one image across the full width of the screen.
	 */
	public static int getCarouselImageWidth(Activity activity)
	{
		return getScreenWidth(activity);
	}

	/**
	 * Same buckets as the densities: below 1 is ldpi, exactly 1 is mdpi, a density between
	 * buckets gets the code of the next bucket up, and above 3 is xxxhdpi.
	 */
	public static int getDisplayType(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;

		// The chain tests from lowest to highest, so each branch only checks its upper bound. For
		// example, density 2.625 passes 1, 1.5 and 2.0 and gets the xxhdpi code at the 3.0 test.
		if (density < 1)
		{
			return DISPLAY_TYPE_ANDROID_LDPI;
		}
		else if (density == 1)
		{
			return DISPLAY_TYPE_ANDROID_MDPI;
		}
		else if (density <= 1.5)
		{
			return DISPLAY_TYPE_ANDROID_HDPI;
		}
		else if (density <= 2.0)
		{
			return DISPLAY_TYPE_ANDROID_XHDPI;
		}
		else if (density <= 3.0)
		{
			return DISPLAY_TYPE_ANDROID_XXHDPI;
		}
		return DISPLAY_TYPE_ANDROID_XXXHDPI;
	}

	/**
	 * The name of the density bucket at or below the screen's dpi, for example "xhdpi" for 320.
	 */
	public static String getDensityName(Context context)
	{
		int dpi = context.getResources().getDisplayMetrics().densityDpi;

		// The checks run from highest down and the first threshold reached wins. Unlike
		// getDisplayType, a dpi between buckets goes down: 420 dpi is below DENSITY_XXHIGH (480)
		// but at least DENSITY_XHIGH (320), so it gives "xhdpi".
		if (dpi >= DisplayMetrics.DENSITY_XXXHIGH)
		{
			return "xxxhdpi";
		}
		else if (dpi >= DisplayMetrics.DENSITY_XXHIGH)
		{
			return "xxhdpi";
		}
		else if (dpi >= DisplayMetrics.DENSITY_XHIGH)
		{
			return "xhdpi";
		}
		else if (dpi >= DisplayMetrics.DENSITY_HIGH)
		{
			return "hdpi";
		}
		else if (dpi >= DisplayMetrics.DENSITY_MEDIUM)
		{
			return "mdpi";
		}
		return "ldpi";
	}

	/**
	 * Width x height in pixels, for example "1080x1920".
	 */
	public static String getResolution(Context context)
	{
		Point size = getScreenSize(context);
		return size.x + "x" + size.y;
	}

	/**
	 * Identifies the intent the activity currently holds, not its contents: two equal intents give
	 * different ids.
	 */
	public static int getIntentId(Activity activity)
	{
		// identityHashCode ignores Intent equality, so the id changes when setIntent installs
		// another intent even with equal contents. Distinct objects can still share an id.
		return System.identityHashCode(activity.getIntent());
	}

	/**
	 * For screens showing a barcode to be scanned: full brightness, and the screen stays on while
	 * the window is shown.
	 */
	public static void setupScreen(Activity activity)
	{
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// The override applies only to this window and ends with it; the system brightness setting
		// is untouched.
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		// The changed attributes take effect only once passed back with setAttributes.
		activity.getWindow().setAttributes(params);
		// The flag holds the screen on only while this window is visible, and no wake lock is
		// needed.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
