/*
 * Sends a caller-built station list request after filling defaults for fields the caller left
 * unset, and decodes the reply as a BaseResponse carrying a StationListPayload. The caller's
 * request object is modified in place, so later builds see the defaults already applied.
 */
package com.solbetor.finder.stores;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class StationListQuery extends BaseQuery {
    private final StationListRequest stationListRequest;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    public StationListQuery(Context context, ResponseListener listener, StationListRequest stationListRequest) {
        super(context, listener);
        this.stationListRequest = stationListRequest;
    }

    // Fills in defaults for any fields the caller left unset
    protected StationListRequest buildRequest() {
        GBApplication app = GBApplication.getInstance();
        Preferences settings = new Preferences(context);


        // Zero means unset for page size, page number and radius. For example, page size 0 becomes
        // 30 and page number 0 becomes 1, while page number 3 is kept.
        if(stationListRequest.getPageSize() == 0){
            stationListRequest.setPageSize(30);
        }
        if(stationListRequest.getPageNumber() == 0){
            stationListRequest.setPageNumber(1);
        }
        if(stationListRequest.getMilesRadius() == 0) {
            stationListRequest.setMilesRadius(13000);
        }
        // The fuel amenity filter and brand use negative values as unset, so 0 is kept as a real
        // choice and -1 is replaced from preferences.
        if(stationListRequest.getAmenityFuelFilter() < 0) {
            stationListRequest.setAmenityFuelFilter(settings.getAmenityFuelFilter());
        }
        if(stationListRequest.getBrandId() < 0) {
            stationListRequest.setBrandId(settings.getBrandId());
        }

        // A null amenity filter is taken from the flow manager, and a non-null one is kept.
        if (stationListRequest.getAmenityFilter() == null) {
            stationListRequest.setAmenityFilter(app.getFlowManager().getAmenityFilter(context));
        }

        // Price type is not a default: it is always overwritten with the stored preference.
        stationListRequest.setPriceType(settings.getPriceType());


        return stationListRequest;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Stores/List";
    }

    @Override
    protected int getOperationId() {
        return 123423421;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<BaseResponse<StationListPayload>>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
