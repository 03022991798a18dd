/*
 * Wraps platform version checks and package-manager lookups for the running app. The lookups use
 * the context's own package name; getVersionCode falls back to 0 and getAppName to an empty string
 * when NameNotFoundException is thrown.
 */
package com.solbetor.finder.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

public abstract class SystemUtils
{
	/**
	 * Strictly above KitKat, so this also holds for API 20, not only for Lollipop and later.
	 */
	public static boolean isAboveKitKat()
	{
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipop()
	{
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMarshmallowOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Inclusive range from KitKat through Lollipop, which also takes in API 20.
	 */
	public static boolean isKitKatOrLollipop()
	{
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isKitKat()
	{
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
	}

	public static String getSerial()
	{
		return Build.SERIAL;
	}

	public static int getVersionCode(Context context)
	{
		int versionCode = 0;

		try
		{
			final PackageInfo pinfo = getPackageInfo2(context);
			versionCode = pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// falls back to 0
		}

		return versionCode;
	}

	/**
	 * Flags 0 ask for the basic package record only, with no extra sections such as activities or
	 * permissions.
	 */
	public static PackageInfo getPackageInfo2(Context context) throws NameNotFoundException
	{
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static ApplicationInfo getApplicationInfo2(Context context) throws NameNotFoundException
	{
		return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	}

	public static String getAppName(final Context context)
	{
		String appName = "";

		try
		{
			final PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = getApplicationInfo2(context);
			// A null ApplicationInfo gives an empty name rather than a label lookup.
			appName = applicationInfo != null
					? packageManager.getApplicationLabel(applicationInfo).toString()
					: "";
		}
		catch (NameNotFoundException ex)
		{
			Logger.logException("getAppName", ex);
		}

		return appName;
	}
}
