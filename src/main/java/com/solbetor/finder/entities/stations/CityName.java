/*
 * The fields are read-only here, and an absent latitude or longitude reads as 0, which is also a
 * valid coordinate.
 */
package com.solbetor.finder.entities.stations;

/**
 * A place the autocomplete offers for a search text, with the point its stations are around.
 */
public class CityName {

    private String name;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
