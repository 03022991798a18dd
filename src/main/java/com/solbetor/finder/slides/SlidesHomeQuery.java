/*
 * Builds the home-screen slides request and decodes the reply as SlidesResponse. The request
 * carries the device's last known location when an activity context with location permission
 * provides one, plus the game user id and the app-config and slide-style cache versions.
 * buildHomeRequest and populateHomeRequest are protected so subclasses can swap the request type
 * while keeping the common fields.
 */
package com.solbetor.finder.slides;

import android.content.Context;
import android.location.Location;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SlidesHomeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.SlidesResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.startup.ConfigCacheWriter;
import com.solbetor.finder.util.PermissionUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SlidesHomeQuery extends BaseQuery {

    private final Preferences settings;
    protected ConfigCacheWriter appConfigCache;


    /**
     * Routes through buildHomeRequest, so a subclass override of that method changes what
     * createRequest sends.
     */
    @Override
    protected BaseRequest createRequest() {
        return buildHomeRequest();
    }

    public SlidesHomeQuery(Context context, ResponseListener listener) {
        super(context, listener);
        settings = new Preferences(context);
        appConfigCache = new ConfigCacheWriter();
    }

    protected SlidesHomeRequest buildHomeRequest() {
        SlidesHomeRequest request = new SlidesHomeRequest(context);

        // Latitude and longitude stay unset when the context is not a StandardActivity, when
        // permission is missing, or when no last location is available.
        if (context instanceof StandardActivity) {
            StandardActivity activity = (StandardActivity) context;

            if (PermissionUtils.hasLocationPermission(activity)) {
                Location lastLocation = getLastLocation(activity);

                if (lastLocation != null) {
                    request.setDeviceLatitude(lastLocation.getLatitude());
                    request.setDeviceLongitude(lastLocation.getLongitude());
                }
            }
        }

        populateCommonFields(request);
        return request;
    }

    private Location getLastLocation(StandardActivity activity) {
        return activity.getLastLocation(-9999);
    }

    private void populateCommonFields(SlidesHomeRequest request) {
        // The stored id defaults to "0"; a stored value that is not an integer makes parseInt
        // throw NumberFormatException.
        request.setGameUserId(Integer.parseInt(settings.getGameUserId("0")));
        request.setAppConfigCacheVersions(appConfigCache.getCacheVersions());
        request.setSlideStyleCacheVersions(settings.getSlideStyleCacheVersions());
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Slides/Home";
    }

    @Override
    protected int getOperationId() {
        return 1120;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<SlidesResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        // Uses the runtime class, so subclasses report their own name.
        return getClass().getSimpleName();
    }

    /**
     * Lets subclasses fill the shared fields on their own request objects without the location
     * step.
     */
    protected void populateHomeRequest(SlidesHomeRequest request){
        populateCommonFields(request);
    }


}
