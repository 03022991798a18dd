/*
 * A single no-argument callback; it carries no location or permission details itself.
 */
package com.solbetor.finder.interfaces;

/**
 * Told by StandardActivity when the location permission has been granted, so the work that
 * needed a location can go on.
 */
public interface LocationCallback {
    public void onLocationReady();
}
