package com.solbetor.finder.callbacks;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.screens.StandardActivity;

public class StationSummaryCallback extends StationDetailsCallback
{

    public StationSummaryCallback(int stationId, StandardActivity activity)
    {
        super(stationId, activity);
    }

    /**
     * Opens the station summary screen with the loaded payload instead of the full details.
     */
    @Override
    protected void handleStationDetails(StationDetailsResponse response)
    {
        new ActivityNavigator(activity).showStationSummary(response.getPayload());
    }
}
