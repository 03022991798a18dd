/*
 * Fetches details for one station and decodes the reply as StationDetailsResponse. Each build
 * creates a new request holding only the station id given at construction.
 */
package com.solbetor.finder.stores;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationDetailsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class StationDetailsQuery extends BaseQuery {
    private final int stationId;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    /**
     * Static and mutable, shared by every instance and read on each getOperationId call, so
     * reassigning it changes the operation id of all station detail queries.
     */
    public static int requestId = 1221;

    public StationDetailsQuery(Context context, ResponseListener listener, int stationId) {
        super(context, listener);
        this.stationId = stationId;
    }

    protected StationDetailsRequest buildRequest() {
        // A fresh request is made per build, so nothing carries over between sends.
        StationDetailsRequest request = new StationDetailsRequest();
        request.setStationId(stationId);

        return request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Stores/Detail";
    }

    @Override
    protected int getOperationId() {
        return requestId;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<StationDetailsResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
