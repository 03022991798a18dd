/*
 * Builds the Init request on top of SlidesHomeQuery's home request. buildInitRequest serves both
 * BaseQuery.createRequest and the buildHomeRequest hook, so either path yields the same fields. It
 * fills cache versions, user data from Preferences, device and version details and a location, and
 * may blank the request token of the stored init response. isRequestIncomplete is overridden to
 * return false, so BaseQuery.start goes straight to registering for a client.
 */
package com.solbetor.finder.queries;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.MickeyMart.finder.R;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.config.model.AppVersionInfo;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.InitRequest;
import com.solbetor.finder.entities.queries.requests.SlidesHomeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.InitResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.slides.SlidesHomeQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class InitQuery extends SlidesHomeQuery {
    protected final Preferences prefs;
    protected GBApplication app;
    /**
     * Null until setLanguageCode is called and copied into the request as is. If it is empty,
     * BaseQuery.prepareRequest then substitutes the stored preference.
     */
    private String languageCode;

    @Override
    protected BaseRequest createRequest() {
        return buildInitRequest();
    }

    @Override
    protected SlidesHomeRequest buildHomeRequest() {
        return buildInitRequest();
    }

    public InitQuery(Context context, ResponseListener callback) {
        super(context, callback);
        prefs = new Preferences(context);
        app = GBApplication.getInstance();
    }

    protected InitRequest buildInitRequest() {
        InitRequest request = new InitRequest(context);
        // The home-request fields are set first, so the setters below win for any field both
        // assign.
        super.populateHomeRequest(request);
        configureCacheVersions(request);
        GBApplication app = GBApplication.getInstance();
        // While shouldClearRequestToken returns true (the default), the stored init response's
        // request token is blanked on every build.
        if (shouldClearRequestToken() && app.getFlowManager().initResponse != null && app.getFlowManager().initResponse.getPayload() != null) {
            // The token is blanked on the shared init response held by the flow manager, so other
            // code reading that object sees the change.
            app.getFlowManager().initResponse.getPayload().setRequestToken("");
        }
        AppVersionInfo version = app.getConfig().getAppVersionInfo();
        request.setDateOfBirthString(getDateOfBirthString());
        request.setLoyaltyCardNumber(prefs.getLoyaltyCardNumber());
        request.setModel(android.os.Build.MODEL);
        request.setDisplayPixelDensity(ViewFactory.getDisplayDensity(context));
        // When the query runs through start, prepareRequest sets the device id and type again from
        // the same sources.
        request.setDeviceId(app.getFlowManager().getDeviceId(context));
        request.setDeviceTypeId(context.getString(R.string.device_type));
        request.setOpenStoreMobileAppVersion(version.getMobileAppVersion());
        request.setOpenStoreMobileAppReleaseNumber(version.getReleaseNumber());
        request.setConfigurationNumber(version.getConfigurationNumber());
        request.setIncludeConfigurations(true);
        request.setFavoritesList(prefs.getFavoriteIds());
        request.setLanguageCode(languageCode);
        // UTF-8 is always available in Java, so the catch should not run. If it did, both fields
        // would stay unset.
        try {
            request.setDeviceToken(URLEncoder.encode(SystemUtils.getSerial(), "UTF-8"));
            request.setSoftwareVersion(URLEncoder.encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {

        }
        // With the default max age of 2000, this runs for any StandardActivity context; a subclass
        // returning 0 or less skips it. Through start, attachCurrentLocation in prepareRequest
        // sets the location again afterwards.
        if (context instanceof StandardActivity && getLocationMaxAge() > 0) {
            // Here a 0,0 location is attached whenever isMarshmallowOrLater is true, regardless of
            // permission.
            if (SystemUtils.isMarshmallowOrLater()) {
                Location location = new Location("");
                location.setLatitude(0D);
                location.setLongitude(0D);
                attachLocation(request, location);
            } else {
                attachLocation(request,
                        ((StandardActivity) context)
                                .getLastLocation(-9999));
            }
        }
        return request;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    private void configureCacheVersions(InitRequest request) {
        request.getAppConfigCacheVersions().setIncludeConfigurations(true);
        request.getAppConfigCacheVersions().setIncludeSlides(false);
        ArrayList<Integer> configTypes = new ArrayList<Integer>();
        // Type 3 is always requested; type 1 is added only when the strings cache version is below
        // 1. For example, a strings version of 0 gives [3, 1], and 4 gives [3].
        configTypes.add(Integer.valueOf(3));
        if (request.getAppConfigCacheVersions().getStrings() < 1) {
            configTypes.add(Integer.valueOf(1));
        }
        request.getAppConfigCacheVersions().setConfigurationTypesList(configTypes);
    }

    protected String getDateOfBirthString() {
        // -2 marks a date of birth that was never set
        long dob = prefs.getDateOfBirth(-2);
        String dateOfBirth;
        // With no stored date, an empty string is returned. Otherwise the millis are formatted in
        // local time; for example, 1 March 1990 gives "1990_03_01".
        if (dob == -2L) {
            dateOfBirth = "";
        } else {
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy_MM_dd");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dob);
            dateOfBirth = postFormater.format(cal.getTime());
        }
        return dateOfBirth;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Init";
    }

    @Override
    protected int getOperationId() {
        return 25;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<InitResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean isRequestIncomplete() {
        return false;
    }

    /**
     * Subclasses can return false to keep the stored init response's request token intact.
     */
    protected boolean shouldClearRequestToken() {
        return true;
    }

    protected int getLocationMaxAge() {
        return 2000;
    }
}
