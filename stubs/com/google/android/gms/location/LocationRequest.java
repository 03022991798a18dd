package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest (play-services-location): the priority and
 * interval a caller asks location updates for.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000L;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }
}
