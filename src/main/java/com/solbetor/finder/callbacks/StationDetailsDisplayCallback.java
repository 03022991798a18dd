package com.solbetor.finder.callbacks;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.screens.StandardActivity;

public class StationDetailsDisplayCallback extends StationDetailsCallback
{

    public StationDetailsDisplayCallback(int stationId, StandardActivity activity)
    {
        super(stationId, activity);
    }

    /**
     * Opens the station details screen with the loaded payload. The base class dismisses the
     * dialog after this returns.
     */
    @Override
    protected void handleStationDetails(StationDetailsResponse response)
    {
        new ActivityNavigator(activity).showStationDetails(response.getPayload());
    }
}
