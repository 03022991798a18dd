package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion (play-services-maps): the part of the map on screen.
 * The stand-in map is never tilted, so the region is its bounding box.
 */
public final class VisibleRegion {

    /**
     * Google Maps also gives corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
