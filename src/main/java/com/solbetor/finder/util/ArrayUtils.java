/*
 * A null array and a zero-length array both count as empty.
 */
package com.solbetor.finder.util;

public abstract class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}
}
