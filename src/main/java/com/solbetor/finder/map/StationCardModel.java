/*
 * An immutable pair fixed by the constructor and only read back afterwards; a changed theme or a
 * new fix needs a new instance.
 */
package com.solbetor.finder.map;

import android.location.Location;

/**
 * What the station card needs to show a station: the theme to draw it in and the device location
 * to measure the distance from. The location is null without permission or fix.
 */
public class StationCardModel
{
	private final int themeId;
	/**
	 * Stored unchecked, so callers of getLocation must handle null.
	 */
	private final Location location;

	public StationCardModel(int themeId, Location location)
	{
		this.themeId = themeId;
		this.location = location;
	}

	public int getThemeId()
	{
		return themeId;
	}

	public Location getLocation()
	{
		return location;
	}
}
