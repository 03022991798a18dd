/*
 * Null-tolerant helpers for lists and collections: emptiness checks that treat null as empty,
 * copying, joining entries into text, and merging several lists into a fresh one.
 */
package com.solbetor.finder.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		// The null test comes first, so a null collection counts as empty and isEmpty is never
		// called on it.
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection)
	{
		return !isEmpty(collection);
	}

	/**
	 * A new list with the same entries, so later changes to either list leave the other alone.
	 */
	public static List<Integer> copy(List<Integer> list)
	{
		// A null list throws here, unlike isEmpty, which accepts null.
		return new ArrayList<>(list);
	}

	/**
	 * Entries are joined with String.valueOf, so a null entry gives "null". For example [1, 2]
	 * with "|" gives "1|2".
	 */
	public static String join(List<?> list, String separator)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < list.size(); i++)
		{
			// The separator goes before every entry except the first, so a single entry gives no
			// separator and an empty list gives an empty string.
			if (i > 0)
			{
				sb.append(separator);
			}
			sb.append(String.valueOf(list.get(i)));
		}

		return sb.toString();
	}

	/**
	 * The lists are added in order into a new list; null lists are skipped.
	 */
	@SafeVarargs
	public static <T> List<T> mergeLists(List<? extends T>... lists)
	{
		List<T> merged = new ArrayList<>();

		for (List<? extends T> list : lists)
		{
			if (list != null)
			{
				merged.addAll(list);
			}
		}

		return merged;
	}
}
