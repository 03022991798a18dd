/*
 * Holds the Google Map instance for the map screen together with two camera positions and a zoom
 * level. Of these, only the map and the zoom have setters here, so the camera positions can only
 * be read through this class.
 */
package com.solbetor.finder.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class MapState {

    private GoogleMap map;
    private CameraPosition cameraPosition;
    private CameraPosition pendingCameraPosition;
    /**
     * The zoom is a double that stays 0 until setZoom is called.
     */
    private double zoom;

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public CameraPosition getPendingCameraPosition() {
        return pendingCameraPosition;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }
}
