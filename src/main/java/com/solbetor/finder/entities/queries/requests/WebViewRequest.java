/*
 * Builds the request data that accompanies a web view: screen size, display density, a density
 * bucket code, the user's station search settings, and the base device fields. Those base fields
 * are device id, network id, device type, an optional last location, the current time and the app
 * version. Everything is gathered in the constructor, and density comes first because the bucket
 * code is derived from it. fillBaseRequest runs last and reads the GBApplication singleton and its
 * config, so both must be ready before a request is built. The setters let callers replace any
 * captured value afterwards.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.configuration.OpenStoreVersion;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.PermissionUtils;
import com.solbetor.finder.util.ScreenUtils;

import java.io.Serializable;
import java.util.Date;

public class WebViewRequest extends BaseRequest implements Serializable {

    /**
     * Display type codes for the density buckets, chosen by setDisplayTypeFromDensity; the values
     * are used exactly as given.
     */
    private static final int DISPLAY_TYPE_ANDROID_LDPI = 3;
    private static final int DISPLAY_TYPE_ANDROID_MDPI = 4;
    private static final int DISPLAY_TYPE_ANDROID_HDPI = 5;
    private static final int DISPLAY_TYPE_ANDROID_XHDPI = 7;
    private static final int DISPLAY_TYPE_ANDROID_XXHDPI = 8;
    private static final int DISPLAY_TYPE_ANDROID_XXXHDPI = 11;
    private static final long serialVersionUID = 2898249290093470230L;
    private int width;
    private int height;
    private int displayType;
    private double displayPixelDensity;

    private StationSearchPreferences stationSearchPreferences;

    public WebViewRequest(Context context) {
        // Android's DisplayMetrics density is the scale factor relative to a 160 dpi baseline, so
        // 1.0 is the mdpi baseline.
        this.displayPixelDensity = context.getResources().getDisplayMetrics().density;
        setDisplayTypeFromDensity();
        // ScreenUtils returns the screen size as a Point, with x as the width and y as the height.
        Point size = ScreenUtils.getScreenSize(context);
        this.width = size.x;
        this.height = size.y;
        // The search settings are captured now, so they reflect preferences at construction time
        // and not when the request is sent.
        this.stationSearchPreferences = new StationSearchPreferences(context);
        fillBaseRequest(context);
    }

    /**
     * Densities between buckets get the code of the next bucket up; only densities above 3 get xxxhdpi.
     */
    private void setDisplayTypeFromDensity() {
        // Examples: 0.75 gives ldpi (3), exactly 1.0 gives mdpi (4), 1.25 and 1.5 give hdpi (5),
        // 2.625 gives xxhdpi (8) and 3.5 gives xxxhdpi (11).
        if (displayPixelDensity < 1) {                 // ldpi
            this.displayType = DISPLAY_TYPE_ANDROID_LDPI;
        } else if (displayPixelDensity == 1) {         // mdpi
            this.displayType = DISPLAY_TYPE_ANDROID_MDPI;
        } else if (displayPixelDensity <= 1.5) {       // hdpi
            this.displayType = DISPLAY_TYPE_ANDROID_HDPI;
        } else if (displayPixelDensity <= 2.0) {       // xhdpi
            this.displayType = DISPLAY_TYPE_ANDROID_XHDPI;
        } else if (displayPixelDensity <= 3.0) {       // xxhdpi
            this.displayType = DISPLAY_TYPE_ANDROID_XXHDPI;
        } else {                                       // xxxhdpi
            this.displayType = DISPLAY_TYPE_ANDROID_XXXHDPI;
        }
    }

    private void fillBaseRequest(Context context) {
        GBApplication app = GBApplication.getInstance();
        this.setDeviceId(app.getFlowManager().getDeviceId(context));
        this.setGasNetworkId(app.getConfig().getGasNetworkId());
        this.setDeviceTypeId(context.getString(R.string.device_type));
        // A location is added only when the context is a StandardActivity that holds location
        // permission and returns a cached fix. Otherwise latitude and longitude stay unset on the
        // base request.
        if (context instanceof StandardActivity) {
            StandardActivity activity = (StandardActivity) context;
            if (PermissionUtils.hasLocationPermission(activity)) {
                Location lastCachedLocation = activity.getLastLocation(-9999);
                if (lastCachedLocation != null) {
                    this.setDeviceLatitude(lastCachedLocation.getLatitude());
                    this.setDeviceLongitude(lastCachedLocation.getLongitude());
                }
            }
        }
        // Device time is the current epoch time in milliseconds, written as a decimal string.
        this.setDeviceTime(String.valueOf((new Date()).getTime()));
        // The app version info from the config is wrapped in an OpenStoreVersion for the base
        // request.
        this.setOpenStoreVersion(new OpenStoreVersion(GBApplication.getInstance().getConfig().getAppVersionInfo()));

    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public double getDisplayPixelDensity() {
        return displayPixelDensity;
    }

    public void setDisplayPixelDensity(double displayPixelDensity) {
        this.displayPixelDensity = displayPixelDensity;
    }

    public StationSearchPreferences getStationSearchPreferences() {
        return stationSearchPreferences;
    }

    public void setStationSearchPreferences(StationSearchPreferences stationSearchPreferences) {
        this.stationSearchPreferences = stationSearchPreferences;
    }
}
