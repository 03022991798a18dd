package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Works at any time here; the Maps library throws unless Maps was initialised first.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
