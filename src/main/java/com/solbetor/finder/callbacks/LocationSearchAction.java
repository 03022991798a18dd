/*
 * Starts a nearby-station search, either around the device's last known location or around a place
 * the server finds for typed text. searchNearby navigates at once. searchText starts a
 * CityNameQuery with this object as listener, and the query answers through onSuccess, onFailure
 * or onInvalidRequestHash. Failures, the invalid-hash case and the callback handler are all passed
 * on to the owning activity.
 */
package com.solbetor.finder.callbacks;

import android.location.Location;
import android.os.Handler;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.CityNameRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.CityNamePayload;
import com.solbetor.finder.entities.stations.CityName;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.stores.CityNameQuery;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.util.CollectionUtils;

public class LocationSearchAction implements ResponseListener
{

    private StandardActivity activity;

    public LocationSearchAction(StandardActivity activity)
    {
        this.activity = activity;
    }

    public void searchNearby()
    {
        // When no location comes back, nothing happens and no message is shown.
        Location location = activity.getLastLocation(-9999);
        if(location != null)
        {
            ActivityNavigator navigator = new ActivityNavigator(activity);
            // Uses the same fixed arguments and activity radius as onSuccess, so a search from GPS
            // and one from text differ only in their coordinates.
            navigator.searchLocation(location.getLatitude(), location.getLongitude(), 13, activity.getRadius(), false);
        }
    }

    /**
     * Looks the text up among the places the server knows (CityNameQuery) and searches around the
     * first one it offers.
     */
    public void searchText(String text)
    {
        CityNameRequest request = new CityNameRequest();
        request.setSearchText(text);
        new CityNameQuery(activity, this, request).start();
    }

    @Override
    public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        // The payload is cast to CityNamePayload without looking at requestCode. This listener
        // only ever starts CityNameQuery.
        CityNamePayload payload = (CityNamePayload) response.getPayload();
        if(payload != null && CollectionUtils.isNotEmpty(payload.getCities()))
        {
            // Only the first match is used. For cities [A, B], the search runs around A and B is
            // ignored.
            CityName city = payload.getCities().get(0);
            new ActivityNavigator(activity).searchLocation(city.getLatitude(), city.getLongitude(), 13, activity.getRadius(), false);
        }
        else
        {
            // A null payload or an empty city list ends here, and the no-results message key is
            // shown instead of navigating.
            DialogUtils.showMessage(activity, "mainscreen|no_results");
        }
    }

    @Override
    public void onFailure(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        // Failures go to the activity's own handling; no message is shown here.
        activity.onFailure(requestCode, response);
    }

    @Override
    public void onInvalidRequestHash(int i, BaseResponse<? extends BasePayload> baseResponse, BaseQuery<? extends BasePayload, ? extends BaseRequest> baseQuery)
    {
        activity.onInvalidRequestHash(i, baseResponse, baseQuery);
    }

    @Override
    public Handler getHandler()
    {
        return activity.getHandler();
    }

}
