/*
 * Wraps a single comparison of Build.VERSION.SDK_INT against a named version code.
 */
package com.solbetor.shared.util;

import android.os.Build;

public final class AndroidVersions
{
	/**
	 * True from API 19 (KitKat) upward, KitKat included.
	 */
	public static boolean isKitKatOrGreater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
