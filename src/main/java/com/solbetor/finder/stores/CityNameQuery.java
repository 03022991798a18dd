/*
 * Sends a city-name autocomplete request supplied by the caller, decoding the reply as
 * CityNameResponse. Before sending, it stamps the request with the user's fuel amenity, brand and
 * price type preferences and with the flow manager's amenity filter.
 */
package com.solbetor.finder.stores;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.CityNameRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.CityNameResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CityNameQuery extends BaseQuery {
    /**
     * Held by reference, so buildRequest writes into the caller's object and the caller sees the
     * filter fields changed after the request is built.
     */
    private final CityNameRequest cityNameRequest;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    public CityNameQuery(Context context, ResponseListener listener, CityNameRequest cityNameRequest) {
        super(context, listener);
        this.cityNameRequest = cityNameRequest;
    }

    protected CityNameRequest buildRequest() {
        Preferences settings = new Preferences(context);
        GBApplication app = GBApplication.getInstance();

        // These four fields are overwritten on every build, whatever the caller set.
        cityNameRequest.setAmenityFuelFilter(settings.getAmenityFuelFilter());
        cityNameRequest.setBrandId(settings.getBrandId());
        cityNameRequest.setPriceType(settings.getPriceType());
        cityNameRequest.setAmenityFilter(app.getFlowManager().getAmenityFilter(context));

        return cityNameRequest;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Geography/AutoComplete";
    }

    @Override
    protected int getOperationId() {
        return 22;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<CityNameResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
