/*
 * Formats message patterns with MessageFormat, whose choice syntax handles plural forms.
 */
package com.solbetor.finder.util;

import java.text.MessageFormat;

public abstract class PluralFormatter
{
	/**
	 * MessageFormat patterns, so a choice picks the plural form: "{0,choice,1#one message|1<{0}
	 * messages}" with 3 gives "3 messages".
	 */
	public static String format(String pattern, Object... arguments)
	{
		// Single quotes in a pattern quote text, so a literal apostrophe must be written twice.
		return MessageFormat.format(pattern, arguments);
	}
}
