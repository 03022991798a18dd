/*
 * Loads the user's favourite stations from the server and opens them as a station list.
 * loadFavoriteStations reads the favourite ids from preferences, shows a progress dialog and
 * starts a StationListQuery with this object as its listener. The query answers through onSuccess,
 * onFailure or onInvalidRequestHash, and getHandler hands out the activity's handler. The progress
 * dialog shown before the query is dismissed in onSuccess for the matching request id and in
 * onFailure.
 */
package com.solbetor.finder.callbacks;

import android.location.Location;
import android.os.Handler;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.stores.StationListQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.PermissionUtils;

import java.util.List;

public class FavoritesListLoader implements ResponseListener {

    private StandardActivity activity;

    public FavoritesListLoader(StandardActivity activity) {
        this.activity = activity;
    }

    public void loadFavoriteStations() {
        List<Integer> favorites = activity.getAppPreferences().getFavoriteIds();
        // With no favourites, an error dialog is shown and neither the progress dialog nor the
        // query is started.
        if (favorites.size() == 0) {
            DialogUtils.showErrorDialog(activity, "mainscreen|noFavorites",
                    activity.getGbApplication().getConfig().getBrandName());
            return;
        }
        activity.showDefaultDialog();
        // The query is sent with latitude 0 and longitude 0 unless location permission is granted
        // and a last known location exists.
        Location loc = new Location("");
        loc.setLongitude(0);
        loc.setLatitude(0);
        if (PermissionUtils.hasLocationPermission(activity)) {
            Location lastLocation = activity.getLastLocation(-9999);
            if (lastLocation != null) {
                loc = lastLocation;
            }
        }

        StationListRequest querySettings = new StationListRequest();
        // 4 selects the favourites list
        querySettings.setRequestListType(4);
        querySettings.setStationList(favorites);
        querySettings.setLatitude(loc.getLatitude());
        querySettings.setLongitude(loc.getLongitude());
        StationListQuery query = new StationListQuery(activity, this, querySettings);
        query.start();
    }

    @Override
    public void onSuccess(final int requestId,
                          final BaseResponse<? extends BasePayload> responseObject) {
        // Only responses carrying this request id are handled; for any other id this method does
        // nothing.
        if (requestId == 123423421) {
            StationListPayload stationsList = (StationListPayload) responseObject.getPayload();
            // The payload is prepared with setRowLines before the list screen receives it.
            stationsList.setRowLines();
            ActivityNavigator navigator = new ActivityNavigator(activity);
            navigator.showStationList(stationsList);
            activity.dismissDialog();
        }
    }

    @Override
    public void onFailure(final int requestId,
                        final BaseResponse<? extends BasePayload> responseObject) {
        // Failure is handled the same for every request id: the progress dialog is closed first,
        // then the connection error dialog is shown.
        activity.dismissDialog();
        DialogUtils.showErrorDialog(activity,
                "internet_error", GBApplication.getInstance().getConfig().getBrandName());
    }

    @Override
    public void onInvalidRequestHash(final int requestId, final BaseResponse<? extends BasePayload> responseObject,
                                   final BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
        // Hash errors are passed to the activity unchanged.
        activity.onInvalidRequestHash(requestId, responseObject, query);
    }

    @Override
    public Handler getHandler() {
        return activity.getHandler();
    }

}
