package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' MapView (play-services-maps). The map is made in onCreate with the
 * options' camera; getMapAsync hands it over at once once it exists, or in onCreate to callbacks
 * asked for before. A tap on the view is passed to the map, and the map's camera listener hears
 * of the first layout as of a camera move.
 */
public class MapView extends FrameLayout {

    private final GoogleMapOptions options;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        this.options = options;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this, options != null ? options.getCamera() : null);
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pending.add(callback);
        }
    }

    /**
     * This is empty, unlike Google's view, which needs lifecycle calls forwarded to it to run the
     * map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        pending.clear();
    }

    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null && oldw == 0 && oldh == 0) {
            map.onCameraMoved();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: Google's map view also pans and zooms on gestures, which here
        // never move the camera.
        if (map != null && event.getAction() == MotionEvent.ACTION_UP) {
            map.onTap((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
