/*
 * Reads the device locale and the saved language code. getLanguageCode falls back from the saved
 * code to the device language.
 */
package com.solbetor.finder.util;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;

import java.util.Locale;

public abstract class IdentityUtils
{
	/**
	 * The device locale, for example "en_US". It changes when the user switches language or
	 * region.
	 */
	public static String getCurrentIdentity()
	{
		return Locale.getDefault().toString();
	}

	/**
	 * The device language as a two-letter code, for example "en".
	 */
	public static String getDefaultLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The language the server last applied, or the device language before any was saved.
	 */
	public static String getLanguageCode()
	{
		String code = new Preferences(GBApplication.getInstance()).getLanguageCode();
		// A null or empty saved code means none was stored, so the device language is returned; a
		// German device with nothing saved gives "de".
		return StringUtils.isEmpty(code) ? getDefaultLanguage() : code;
	}
}
