/*
 * Map helpers: deciding whether a pending camera move leaves the current view, decoding an encoded
 * polyline into GeoPoints, and setting the country preference. initCountrySetting schedules
 * detection first and then may store the configured default country at once. When detection finds
 * a country code about a second later on a background thread, that value overwrites the default.
 */
package com.solbetor.finder.util;

import android.location.Location;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.map.MapState;
import com.solbetor.finder.screens.StandardActivity;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class MapUtils {

    /**
     * Returns true when there is no pending camera position. Otherwise the offset between the
     * current and pending targets on each axis is divided by the visible span on that axis and
     * compared with getZoom(). Example: a span of 0.1° and an offset of 0.05° give 0.5, which
     * counts as outside only if getZoom() is below 0.5. Any zoom change also counts.
     */
    public static boolean isOutsideViewport(MapState mapState) {
        boolean areCoordinatesChanged = true;
        if (mapState.getPendingCameraPosition() != null) {
            double currentLatitude = mapState.getCameraPosition().target.latitude;
            double currentLongitude = mapState.getCameraPosition().target.longitude;
            LatLngBounds currentVisibleRegion = mapState.getMap().getProjection()
                    .getVisibleRegion().latLngBounds;
            double latitudeDelta = Math.abs(currentVisibleRegion.northeast.latitude -
                    currentVisibleRegion.southwest.latitude);
            double longitudeDelta = Math.abs(currentVisibleRegion.northeast.longitude -
                    currentVisibleRegion.southwest.longitude);
            areCoordinatesChanged = (Math.abs(currentLatitude - mapState.getPendingCameraPosition().target.latitude) / latitudeDelta >
                    mapState.getZoom()
                    || Math.abs(currentLongitude - mapState.getPendingCameraPosition().target.longitude)
                    / longitudeDelta > mapState.getZoom()
                    || MapUtils.isLongitudeChanged(mapState));
        }
        return areCoordinatesChanged;
    }

    public static boolean isLongitudeChanged(MapState mapState){
        // Missing state or positions count as changed. Otherwise any inequality in zoom counts, with
        // no tolerance.
        return mapState == null || mapState.getCameraPosition() == null || mapState.getPendingCameraPosition() == null
                || (double)mapState.getCameraPosition().zoom != mapState.getPendingCameraPosition().zoom;
    }

    /**
     * Decodes the encoded polyline format. Each value is a run of 5-bit chunks taken from
     * characters offset by 63, with bit 0x20 marking that more chunks follow, and each value is a
     * delta from the previous point. A truncated string makes charAt throw
     * StringIndexOutOfBoundsException.
     */
    public static List<GeoPoint> decodePolyline(String polyline) {

       List<GeoPoint> decoded = new ArrayList<GeoPoint>();
       int leng = polyline.length();
       int index = 0;
       int lat = 0;
       int lng = 0;

       while (index < leng) {
           int shift = 0;
           int result = 0;
           while (true) {
               int codeVal = polyline.charAt(index++) - 63;
               result |= (codeVal & 0x1f) << shift;
               shift += 5;
               if (codeVal < 0x20) {
                   break;
               }
           }
           // The low bit marks a negative delta: result 3 gives ~1 = -2, and result 4 gives 2.
           lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

           shift = 0;
           result = 0;
           while (true) {
               int codeVal = polyline.charAt(index++) - 63;
               result |= (codeVal & 0x1f) << shift;
               shift += 5;
               if (codeVal < 0x20) {
                   break;
               }
           }
           lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

           // Accumulated values are in units of 1e-5 degrees. Dividing by 100000 gives degrees,
           // and multiplying by 1000000 gives the microdegrees GeoPoint takes, truncated by the
           // cast; for example, 3850000 gives 38.5° and then 38500000.
           GeoPoint point = new GeoPoint((int)(((double) lat / 100000) * 1000000),
                   (int)(((double) lng / 100000) * 1000000));
           decoded.add(point);
       }
       return decoded;
    }

    public static void initCountrySetting(final StandardActivity activity, final Preferences
            preferences) {
        detectCountryAsync(activity, preferences);
        // The configured default country is stored only when both stored defaults are still -1.
        if (preferences.getDefaultLocation() == -1 &&
                preferences.getDefaultZoom() == -1) {
            int countryId = activity.getGbApplication().getConfig().getDefaultCountry();
            preferences.setCountry(countryId);
        }
    }

    private static void detectCountryAsync(final StandardActivity activity, final Preferences
            preferences) {
        // Posts the work to the activity's handler with a delay of 1000 ms, then runs the blocking
        // reverse geocode on a new thread.
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread detectCountryThread = new Thread() {
                    @Override
                    public void run() {

                        Location location1 = null;
                        if (PermissionUtils.hasLocationPermission(activity)) {
                            // Without permission, location1 stays null, getCountryCode2 returns
                            // null, and no country is saved.
                            location1 = activity.getLastLocation(-9999);
                        }

                        String countryCode = LocationUtils
                                .getCountryCode2(location1, activity);

                        if (!StringUtils.isEmpty(countryCode)) {
                            // "US" is stored as 1 and any other non-empty code as 0.
                            if (countryCode.equals("US")) {
                                preferences.setCountry(1);
                            } else {
                                preferences.setCountry(0);
                            }
                        }

                    }
                };

                detectCountryThread.start();
            }
        }, 1000L);
    }


}
