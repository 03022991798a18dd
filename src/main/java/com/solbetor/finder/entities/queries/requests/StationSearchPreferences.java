/*
 * Takes a snapshot of the user's station search settings so they can travel inside a serializable
 * request. Every field is read once in the constructor and the class has no setters.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;

import java.io.Serializable;
import java.util.List;

public class StationSearchPreferences implements Serializable {

    private static final long serialVersionUID = 3285320599899208130L;

    private int amenityFuelFilter;
    private int fuelPriceType;
    private int brandId;
    private List<Integer> amenityFilter;
    private int distanceUnit;

    public StationSearchPreferences(Context context) {
        Preferences preferences = new Preferences(context);
        amenityFuelFilter = preferences.getAmenityFuelFilter();
        fuelPriceType = preferences.getFuelPriceType();
        brandId = preferences.getBrandId();
        amenityFilter = GBApplication.getInstance().getFlowManager().getAmenityFilter(context);
        // A stored distance unit of -1 falls back to the app config's default unit, and any other
        // stored value is kept. For example, a stored 1 stays 1, while a stored -1 takes the
        // config value.
        distanceUnit = preferences.getDistanceUnit() == -1 ? GBApplication.getInstance().getConfig().getDefaultDistanceUnit() : preferences.getDistanceUnit();
    }
}
