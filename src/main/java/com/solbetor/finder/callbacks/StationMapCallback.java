package com.solbetor.finder.callbacks;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.screens.StandardActivity;

import java.util.ArrayList;

public class StationMapCallback extends StationDetailsCallback
{

    public StationMapCallback(int stationId, StandardActivity activity)
    {
        super(stationId, activity);
    }

    @Override
    protected void handleStationDetails(StationDetailsResponse response)
    {
        ActivityNavigator navigator = new ActivityNavigator(activity);
        // Raw list holding exactly one element, the loaded station payload.
        ArrayList stations = new ArrayList();
        stations.add(response.getPayload());
        // Coordinates are passed as strings built with String.valueOf from the payload's latitude
        // and longitude.
        navigator.showMap(String.valueOf(response.getPayload().getLatitude()), String.valueOf(response.getPayload().getLongitude()), 13, stations, false);
    }
}
