/*
 * Encrypts text under a key derived from a passphrase and returns printable Base64, so the result
 * can be stored or sent as a plain string.
 */
package com.solbetor.finder.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptionUtils
{
	/**
	 * AES of the UTF-8 text under the first 16 bytes of the key's SHA-256, in Base64 without line
	 * breaks. A null text gives null.
	 */
	public static String encrypt(String key, String text)
	{
		if (text == null)
		{
			return null;
		}

		try
		{
			Charset utf8 = Charset.forName("UTF-8");
			// The SHA-256 digest is 32 bytes, and keeping the first 16 gives a 128-bit AES key
			// whatever the passphrase length.
			byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(utf8)), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(utf8)), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			// The named algorithms are treated as always present, so their absence is raised as an
			// error rather than returned to callers.
			throw new AssertionError(e);
		}
	}
}
