package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps). It draws nothing: it keeps the
 * camera, markers and lines, and calls its listeners as Google's map does: the camera listener
 * after every camera move, and the marker or map click listener for a tap on its MapView.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** How close, in pixels, a tap must come to a marker's point to hit it. */
    private static final int TAP_SLOP = 48;

    private final View view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera != null ? camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored, since nothing is drawn; Google's map shows the device's position here and
        // throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = fit(update);
        onCameraMoved();
    }

    /** The stand-in does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit the view less the padding
     * on each side. Before the view is laid out, a 256 pixel square stands in for it.
     */
    private CameraPosition fit(CameraUpdate update) {
        // Google's map throws IllegalStateException for a bounds update before layout; this stub
        // carries on with a 256-pixel square instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 256;
        int height = view.getHeight() > 0 ? view.getHeight() : 256;
        double west = Projection.toWorldX(update.bounds.southwest.longitude);
        double east = Projection.toWorldX(update.bounds.northeast.longitude);
        double north = Projection.toWorldY(update.bounds.northeast.latitude);
        double south = Projection.toWorldY(update.bounds.southwest.latitude);
        double spanX = Math.max(east - west, 1e-9);
        double spanY = Math.max(south - north, 1e-9);
        double zoomX = Math.log(Math.max(width - 2 * update.padding, 1) / (256.0 * spanX)) / Math.log(2);
        double zoomY = Math.log(Math.max(height - 2 * update.padding, 1) / (256.0 * spanY)) / Math.log(2);
        float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
        LatLng center = new LatLng(Projection.toLatitude((north + south) / 2),
                Projection.toLongitude((west + east) / 2));
        return new CameraPosition(center, zoom, 0f, 0f);
    }

    void onCameraMoved() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * A tap on a marker goes to the marker click listener, the topmost marker first; a tap
     * elsewhere goes to the map click listener.
     */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(point.x - x) <= TAP_SLOP && Math.abs(point.y - y) <= TAP_SLOP) {
                if (markerClickListener != null) {
                    // The listener's result is ignored: on false, Google's map centres the camera
                    // on the marker and opens its info window, while this stub moves nothing.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }
}
