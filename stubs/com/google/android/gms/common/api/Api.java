package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (play-services-basement): names a service that a
 * GoogleApiClient is built with.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
