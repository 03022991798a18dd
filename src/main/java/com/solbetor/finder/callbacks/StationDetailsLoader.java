/*
 * Fetches one station's details and opens directions to it from the device's last known location.
 * loadStationDetails checks connectivity, shows a loading dialog and starts a StationDetailsQuery
 * with this object as listener; the query reports back through onSuccess, onFailure or
 * onInvalidRequestHash. The loading dialog is dismissed in showStationOnMap and in onFailure.
 */
package com.solbetor.finder.callbacks;

import android.location.Location;
import android.os.Handler;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationDetailsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.stores.StationDetailsQuery;
import com.solbetor.finder.screens.StandardActivity;

public class StationDetailsLoader implements ResponseListener {

    /**
     * Kept as a string and parsed only when loading starts.
     */
    private String stationId;
    private StandardActivity activity;

    public StationDetailsLoader(String stationId, StandardActivity activity) {
        this.stationId = stationId;
        this.activity = activity;
    }

    public void loadStationDetails() {
        // Offline, only the error dialog appears: no loading dialog is shown and no query starts.
        if (!activity.isConnected()) {
            DialogUtils.showErrorDialog(activity,
                    "internet_error", GBApplication.getInstance().getConfig().getBrandName());
            return;
        }

        activity.showDialog("LoadingStationSingular");
        StationDetailsRequest request = new StationDetailsRequest();
        // A non-integer id throws NumberFormatException here.
        int newStationId = Integer.parseInt(stationId);
        request.setStationId(newStationId);
        StationDetailsQuery query = new StationDetailsQuery(activity, this, newStationId);
        query.start();
    }

    @Override
    public void onSuccess(final int requestId,
                          final BaseResponse<? extends BasePayload> response) {
        // Responses with another request id are ignored.
        if (requestId == StationDetailsQuery.requestId) {
            showStationOnMap((StationDetailsResponse) response);
        }
    }

    private void showStationOnMap(final StationDetailsResponse response) {
        Location referenceLocation = activity.getLastLocation(-9999);
        // Directions need both a last location and a response; otherwise the GPS error dialog is
        // shown. The payload's latitude and longitude are the destination.
        if (referenceLocation != null && response != null) {
            ActivityNavigator navigator = new ActivityNavigator(activity);
            navigator.showDirections(referenceLocation.getLatitude(), referenceLocation.getLongitude(),
                    response.getPayload().getLatitude(), response.getPayload().getLongitude());
        } else {
            DialogUtils.showErrorDialog(activity,
                    "listscreen|gps_error",
                    GBApplication.getInstance().getConfig().getBrandName());
        }
        // Runs on both branches, so the loading dialog closes whether or not directions opened.
        activity.dismissDialog();
    }

    @Override
    public void onFailure(final int requestId,
                        final BaseResponse<? extends BasePayload> response) {
        // Dismisses first, then shows the connection error, for any request id.
        activity.dismissDialog();
        DialogUtils.showErrorDialog(activity,
                "internet_error", GBApplication.getInstance().getConfig().getBrandName());
    }

    @Override
    public void onInvalidRequestHash(final int requestId, final BaseResponse<? extends BasePayload> responseObject,
                                   final BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
        activity.onInvalidRequestHash(requestId, responseObject, query);
    }

    @Override
    public Handler getHandler() {
        return activity.getHandler();
    }
}
