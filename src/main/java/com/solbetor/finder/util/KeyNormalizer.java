/*
 * Looks up a key's configured text for the default brand by passing -1 to ViewFactory.findLabel.
 */
package com.solbetor.finder.util;

import com.solbetor.finder.entities.styledviewdata.StyledLabel;

public abstract class KeyNormalizer
{
	/**
	 * The text configured under the key for all brands. A key with no label throws
	 * NullPointerException.
	 */
	public static String normalize(String key)
	{
		return ((StyledLabel) ViewFactory.findLabel(-1, key)).getText();
	}
}
