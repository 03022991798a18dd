/*
 * Turns text into a fixed-length SHA-256 hex fingerprint.
 */
package com.solbetor.finder.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashUtils
{
	/**
	 * SHA-256 of the UTF-8 bytes as 64 lower-case hex digits, leading zeros kept.
	 */
	public static String hash(String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				// Masking with 0xff makes the byte unsigned, so -1 prints as "ff" instead of a
				// sign-extended "ffffffff", and %02x pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AssertionError(e);
		}
	}
}
