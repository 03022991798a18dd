/*
 * Reports the device as rooted when Build.TAGS contains test-keys or any listed path exists. The
 * tag check runs first and short-circuits the file checks.
 */
package com.solbetor.finder.util.security;

import android.os.Build;

import java.io.File;

/**
 * Looks for the usual signs of a rooted device: a build signed with test keys or an su binary in
 * one of the common locations.
 */
public class RootDetector
{
	/**
	 * Besides su binaries the list holds one APK path. Any entry that exists counts.
	 */
	private static final String[] SU_PATHS = new String[] {
			"/system/bin/su",
			"/system/xbin/su",
			"/sbin/su",
			"/system/sd/xbin/su",
			"/data/local/bin/su",
			"/data/local/xbin/su",
			"/data/local/su",
			"/su/bin/su",
			"/system/app/Superuser.apk",
	};

	public boolean isRooted()
	{
		return hasTestKeys() || hasSuBinary();
	}

	private boolean hasTestKeys()
	{
		String tags = Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

	private boolean hasSuBinary()
	{
		for (String path : SU_PATHS)
		{
			if (new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}
}
