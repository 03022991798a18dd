package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (play-services-maps): which of the map's own controls are
 * on. The stand-in map draws no controls; it only keeps the settings.
 */
public final class UiSettings {

    /**
     * Nothing reads these back; Google Maps' UiSettings has isCompassEnabled and similar getters.
     */
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
