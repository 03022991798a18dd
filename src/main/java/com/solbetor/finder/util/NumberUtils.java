/*
 * Checks whether two doubles differ by strictly less than interval, in either direction.
 */
package com.solbetor.finder.util;

public final class NumberUtils {
	
	public static boolean isDifferenceInRange(final double n, final double m, final double interval) {
		return (n - m) < interval && (n - m) > -interval;
	}

}
