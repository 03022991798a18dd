/*
 * Checks and rationale queries for the fine-location and camera runtime permissions. They wrap the
 * support-library compat calls, so callers need no API-level checks.
 */
package com.solbetor.finder.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public abstract class PermissionUtils
{
	/**
	 * Fine location only; coarse location alone does not count.
	 */
	public static boolean hasLocationPermission(Context context)
	{
		// The result is compared with PERMISSION_GRANTED, so every other state, denied included,
		// gives false.
		return getLocationPermissionState(context) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * PERMISSION_GRANTED or PERMISSION_DENIED for fine location.
	 */
	public static int getLocationPermissionState(Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * False before the first request and after "don't ask again", so only a previous refusal
	 * gives true.
	 */
	public static boolean shouldShowRationale(Activity activity)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean hasCameraPermission(Context context)
	{
		// Only the camera grant is checked; no rationale or request is involved.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean shouldShowCameraPermissionRationale(Activity activity)
	{
		// This follows the same rule as shouldShowRationale: it is true only after an earlier
		// refusal without "don't ask again".
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
	}
}
