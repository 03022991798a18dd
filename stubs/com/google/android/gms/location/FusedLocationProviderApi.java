package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' fused location provider (play-services-location). There is
 * no device fix behind it: the location is the one last set with setMockLocation (null until
 * then), and each one set is passed to every listener that asked for updates.
 */
public class FusedLocationProviderApi {

    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private Location location;

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return location;
    }

    /**
     * The request is ignored: updates come only when a location is set, not on an interval as with
     * Google's provider.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setMockLocation(GoogleApiClient client, Location mockLocation) {
        location = mockLocation;
        for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
            listener.onLocationChanged(mockLocation);
        }
    }
}
