/*
 * Static location helpers: compass labels and distances between coordinates, coordinate
 * formatting, checks of the device location setting, reverse geocoding to a country code, and
 * reading the current fix through the fused location API. getCurrentLocation goes through
 * fetchLocation. With permission, fetchLocation makes sure updates are requested and then reads
 * the last location. Without permission, it shows a rationale dialog or asks for permission
 * directly. The Preferences flags for "permission requested" and "location pending" are shared by
 * these steps and by handlePermissionDenied. Updates need a connected GoogleApiClient; when the
 * client is not connected, the code calls connect() and requests nothing in that call.
 */
package com.solbetor.finder.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

public final class LocationUtils {

    /**
     * Splits the displacement into an east-west leg (same latitude, new longitude) and a
     * north-south leg (same longitude, new latitude), and measures each leg in meters. A direction
     * part is added when its leg is at least tan 22.5°, about 0.414, times the other leg. Example:
     * 100 m north and 30 m east gives 100 ≥ 12.4, so north is added, and 30 ≥ 41.4 fails, so the
     * label is north alone. Identical points give an empty string.
     */
    public static String getDirectionLabel(double location1Lat, double location1Lon,
            double location2Lat, double location2Lon, AppSettings config) {
        String label = "";

        Location location1 = new Location("");
        Location location2 = new Location("");

        location1.setLatitude(location1Lat);
        location1.setLongitude(location1Lon);
        location2.setLatitude(location1Lat);
        location2.setLongitude(location2Lon);
        double distLon = location1.distanceTo(location2);
        location2.setLatitude(location2Lat);
        location2.setLongitude(location1Lon);
        double distLat = location1.distanceTo(location2);

        // The north or south part is appended before the east or west part, so a diagonal label is
        // the two config labels joined in that order.
        if (distLat >= distLon * Math.tan(Math.toRadians(22.5D))) // north/south
        {
            if (location2Lat > location1Lat) {
                label += config.getNorthLabel();
            } else if (location2Lat < location1Lat) {
                label += config.getSouthLabel();
            }
        }

        if (distLon >= distLat * Math.tan(Math.toRadians(22.5D))) // east/west
        {
            if (location2Lon > location1Lon) {
                label += config.getEastLabel();
            } else if (location2Lon < location1Lon) {
                label += config.getWestLabel();
            }
        }

        return label;
    }

    /**
     * distanceBetween gives meters, which are divided by 1000 for kilometers and then by 1.609344
     * for miles; for example, 1609.344 m gives 1.0.
     */
    public static double distanceInMiles(double fromLatitude, double fromLongitude,
            double toLatitude, double toLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, results);
        return results[0]/1000.0f/1.609344;
    }

    public static double milesToKilometers(double miles) {
        return miles * 1.609344;
    }

    /**
     * The latitude comes first, then two spaces, then the longitude. Each is passed to
     * ViewFactory.formatDecimal with 4 and true, and a degree sign is appended.
     */
    public static String formatCoordinates(Location loc) {
        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        return formatCoordinate(latitude) + "  " + formatCoordinate(longitude);
    }

    private static String formatCoordinate(double coordinate) {
        return ViewFactory.formatDecimal(coordinate, 4, true) + "\u00b0";
    }

    /**
     * A latitude or longitude of exactly zero counts as invalid, the same as null.
     */
    public static boolean isValidLocation(Location location) {
        return location != null && location.getLatitude() != 0 && location.getLongitude() != 0;
    }

    /**
     * Returns null when the client is null or its isConnected() is false, when permission is missing, or
     * when any exception is thrown. Exceptions are only logged. A permission request started here
     * completes later through the activity.
     */
    public static Location getCurrentLocation(GoogleApiClient googleApiClient, StandardActivity context,
            boolean ignorePermission, int errorType, LocationListener listener) {

        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return null;
        }

        Location location = null;

        try {
            location = fetchLocation(googleApiClient, context, ignorePermission, errorType, listener);
        } catch (Exception e) {
            Log.e("Location", e.getMessage(), e);
        }

        return location;
    }

    /**
     * With permission, Marshmallow and later use requestGpsLocation, which always reads the last
     * location; older versions use getLocationFromApi, which reads it only while location is
     * pending. Without permission, the rationale dialog comes first, and the direct request runs
     * only when no dialog was shown. That path always returns null.
     */
    private static Location fetchLocation(GoogleApiClient googleApiClient,
                                          StandardActivity context, boolean ignorePermission, int errorType, LocationListener listener) {
        Location location = null;
        Preferences helper = context.getAppPreferences();
        GoogleApiClient apiClient = context.getGbApplication().getApiClient();
        if (PermissionUtils.hasLocationPermission(context)) {
            location = SystemUtils.isMarshmallowOrLater() ? requestGpsLocation(googleApiClient, context, errorType, helper, apiClient, listener) :
                            getLocationFromApi(googleApiClient, helper, apiClient, listener);
        } else if (!showPermissionRationale(context, ignorePermission, errorType, helper))
                requestLocationPermission(context, ignorePermission, helper);
        return location;
    }

    /**
     * Does nothing when ignorePermission is true. Otherwise it sets the "requested" flag that
     * handlePermissionDenied reads, then asks for fine and coarse location with request code 5,
     * and the result arrives later in the activity's permission callback.
     */
    private static void requestLocationPermission(final StandardActivity context,
            final boolean ignorePermission, final Preferences helper) {
        if (!ignorePermission) {
            if (helper != null) {
                helper.setPermissionRequested(true);
            }
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    5);
        }
    }

    /**
     * Returns true only when it shows the non-cancelable dialog. The dialog's positive button sets
     * the "requested" flag and starts the same permission request, and showing the dialog clears
     * "location pending".
     */
    private static boolean showPermissionRationale(final StandardActivity context, boolean
            ignorePermission, int errorType, final Preferences
                                                           helper) {
        boolean result = false;
        if (ignorePermission != true && PermissionUtils.shouldShowRationale(context)) {
            MaterialDialog nearMeDialog =
                    DialogFactory.createNonCancelableDialog(DialogFactory
                            .getMessage(getNearMeErrorKey(errorType)), context);
            nearMeDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    if (helper != null) {
                        helper.setPermissionRequested(true);
                    }
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            5);
                }
            });
            nearMeDialog.show();
            if (helper != null) {
                helper.setLocationPending(false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns null unless the location setting is on and permission is granted; the fused last
     * location it returns otherwise can itself be null.
     */
    public static Location getLastKnownLocation(GoogleApiClient googleApiClient, Context context) {
        @SuppressWarnings("deprecation")
        Location lastLocationKnownFromGPS =
                isLocationEnabled(context)
                        && PermissionUtils.getLocationPermissionState(context) == PackageManager.PERMISSION_GRANTED
                        ? LocationServices.FusedLocationApi
                                .getLastLocation(googleApiClient)
                        : null;
        return lastLocationKnownFromGPS;
    }

    /**
     * While location is not pending, no updates are requested and null is returned.
     */
    private static Location getLocationFromApi(GoogleApiClient googleApiClient, final Preferences helper, GoogleApiClient
            apiClient, LocationListener
                                                       listener) {
        Location lastLocation = null;
        if (helper.isLocationPending()) {
            ensureLocationUpdates(googleApiClient, listener, apiClient);
            lastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(googleApiClient);
        }
        return lastLocation;
    }

    /**
     * Always sets "location pending" and reads the last location, even when the location setting
     * is off; in that case it first shows an error dialog keyed by getErrorKey(errorType).
     */
    private static Location requestGpsLocation(GoogleApiClient googleApiClient,
            final StandardActivity context, int errorType, final Preferences helper,
            GoogleApiClient apiClient, LocationListener listener) {
        ensureLocationUpdates(googleApiClient, listener, apiClient);
        if (helper != null) {
            helper.setLocationPending(true);
        }

        if (!LocationUtils.isLocationEnabled(context)) {
            String errorKey;
            errorKey = getErrorKey(errorType);
            DialogUtils.showLocationError(context, errorKey, context.getGbApplication().getConfig()
                    .getDialogStyle());
        }
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    private static void ensureLocationUpdates(GoogleApiClient googleApiClient, LocationListener listener,
            GoogleApiClient apiClient) {
        // Updates are requested on googleApiClient only when apiClient is null or its isConnected() is true.
        // Otherwise only apiClient.connect() is called, and no updates are requested in this call.
        if (apiClient == null || apiClient.isConnected())
            requestLocationUpdates(googleApiClient, listener);
        else
            apiClient.connect();
    }

    /**
     * If the client is not connected, this only starts a connection, so the caller must call again
     * once connected. Otherwise it requests high-accuracy updates every 5000 ms, delivered to
     * listener.
     */
    public static void requestLocationUpdates(GoogleApiClient googleApiClient, LocationListener
            listener) {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        } else {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(5000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest,
                    listener);
        }
    }

    /**
     * On KitKat and later, a missing LOCATION_MODE setting counts as disabled. Older versions
     * count any non-empty allowed-providers string as enabled.
     */
    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode =
                        Settings.Secure.getInt(context.getContentResolver(),
                                Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Checks only that a GPS provider exists on the device, not that it is switched on. A missing
     * LocationManager or a null provider list gives false.
     */
    public static boolean isGpsProviderAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        List<String> providers = lm.getAllProviders();
        return providers == null ? false : providers.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reverse geocodes to at most one address. Returns null for a null location, an I/O failure or
     * an empty result. Geocoder.getFromLocation blocks, which is why MapUtils calls this method
     * off the main thread.
     */
    public static String getCountryCode2(Location location2, Context context) {
        String countryCode = null;
        if (location2 != null) {
            Geocoder geocoder = new Geocoder(context);
            List<Address> addresses = null;
            try {
                addresses =
                        geocoder.getFromLocation(location2.getLatitude(), location2.getLongitude(),
                                1);
            } catch (IOException e) {
                e.printStackTrace();
                return countryCode;
            }
            if (addresses == null || addresses.size() < 1) {
                return null;
            }
            Address address = addresses.get(0);
            countryCode = address.getCountryCode();
        }
        return countryCode;
    }

    /**
     * Only 8 has its own key; every other value gives the shared default key.
     */
    public static String getErrorKey(int errorType) {
        String errorKey;
        switch (errorType) {
        case 8:
            errorKey = "LocationServicesCheckInErrorMessage";
            break;
        default:
            errorKey = "mainscreen|gps_error";
            break;
        }
        return errorKey;
    }

    /**
     * Adds its own key for 1 on top of getErrorKey's mapping; the rationale dialog uses this key.
     */
    private static String getNearMeErrorKey(int errorType) {
        String errorKey;
        switch (errorType) {
        case 1:
            errorKey = "LocationServicesNearMeErrorMessage";
            break;
        case 8:
            errorKey = "LocationServicesCheckInErrorMessage";
            break;
        default:
            errorKey = "mainscreen|gps_error";
            break;
        }
        return errorKey;
    }

    /**
     * shouldShowRequestPermissionRationale is also false before any request has been made, so the
     * "requested" flag is checked too. The denied notice then appears only after a request when
     * the system no longer offers a rationale.
     */
    public static void handlePermissionDenied(final StandardActivity context) {
        Preferences helper = context.getAppPreferences();
        if (helper != null && helper.isPermissionRequested()
                && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest
                        .permission.ACCESS_FINE_LOCATION)) {
            context.showPermissionDenied();
        }
    }
}
