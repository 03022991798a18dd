/*
 * Bounds an int on one side at a time; clampMax(clampMin(12, 0), 10) gives 10.
 */
package com.solbetor.finder.util;

public abstract class TileMath
{
	/**
	 * The value, raised to min when below it.
	 */
	public static int clampMin(int value, int min)
	{
		return Math.max(value, min);
	}

	/**
	 * The value, lowered to max when above it.
	 */
	public static int clampMax(int value, int max)
	{
		return Math.min(value, max);
	}
}
