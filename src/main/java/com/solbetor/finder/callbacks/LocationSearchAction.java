package com.solbetor.finder.callbacks;

import android.location.Location;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.screens.StandardActivity;

public class LocationSearchAction
{

    private StandardActivity activity;

    public LocationSearchAction(StandardActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Starts a nearby search at the last known location with the activity's radius. Does nothing
     * when no location is available.
     */
    public void searchNearby()
    {
        Location location = activity.getLastLocation(-9999);
        if(location != null)
        {
            ActivityNavigator navigator = new ActivityNavigator(activity);
            navigator.searchLocation(location.getLatitude(), location.getLongitude(), 13, activity.getRadius(), false);
        }
    }

}
