/*
 * Text checks that accept null: empty, blank, and email or phone shape through Android's Patterns.
 */
package com.solbetor.finder.util;

import android.util.Patterns;

public abstract class StringUtils
{
	public static boolean isEmpty(CharSequence text)
	{
		return text == null || text.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence text)
	{
		return !isEmpty(text);
	}

	/**
	 * Also true for text made only of whitespace, so " " counts as blank.
	 */
	public static boolean isBlank(CharSequence text)
	{
		return text == null || text.toString().trim().length() == 0;
	}

	public static boolean isValidEmail(CharSequence text)
	{
		// The blank check comes first, which keeps null away from the matcher and rejects
		// whitespace-only text. matches() requires the whole text to fit the pattern, not just
		// part of it.
		return !isBlank(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public static boolean isValidPhone(CharSequence text)
	{
		return !isBlank(text) && Patterns.PHONE.matcher(text).matches();
	}
}
