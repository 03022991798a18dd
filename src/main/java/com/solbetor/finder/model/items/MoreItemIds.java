/*
 * One fixed list of ids, built once when the class loads and returned as the same instance on
 * every call.
 */
package com.solbetor.finder.model.items;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The More screen row ids this app can show: those with a label, plus 9 (one row per web view)
 * and 17 (messages).
 */
public final class MoreItemIds
{
	/**
	 * A read-only view: add or remove calls on it throw UnsupportedOperationException.
	 */
	private static final List<Integer> SUPPORTED_IDS = Collections.unmodifiableList(Arrays.asList(
			1, 2, 3, 4, 5, 6, 8, 9, 13, 16, 17, 19, 20, 21));

	public static List<Integer> getSupportedIds()
	{
		return SUPPORTED_IDS;
	}
}
