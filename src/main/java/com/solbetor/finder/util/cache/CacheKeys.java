/*
 * Makes fixed-length hex keys from text with MD5. It also keeps one static flag that marks a
 * configuration rewrite as running between start and stop.
 */
package com.solbetor.finder.util.cache;

import android.app.Activity;

import com.solbetor.finder.Preferences;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns any text, such as an image URL, into a key safe to use as a cache entry or file name, and
 * guards a rewrite of the cached configuration so that only one runs at a time.
 */
public final class CacheKeys
{
	/**
	 * Static, so the flag is shared by every caller in the process, whatever Preferences each one
	 * passes.
	 */
	private static boolean rewriting = false;

	/**
	 * The MD5 of the UTF-8 text as 32 lower-case hex digits. Equal texts give equal keys.
	 */
	public static String create(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(String.valueOf(text).getBytes(Charset.forName("UTF-8")));
			// Signum 1 keeps the number positive. The 032 padding puts back the leading zeros that
			// BigInteger drops: a digest whose first byte is 0x00 would otherwise give only 30
			// digits.
			return String.format("%032x", new BigInteger(1, bytes));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to be reached.
			throw new AssertionError(e);
		}
	}

	/**
	 * False while a rewrite started by start has not been stopped.
	 */
	public static boolean shouldStart(Preferences prefs)
	{
		return !rewriting;
	}

	public static void start(Activity activity, Preferences prefs)
	{
		rewriting = true;
	}

	public static void stop(Preferences prefs)
	{
		rewriting = false;
	}
}
