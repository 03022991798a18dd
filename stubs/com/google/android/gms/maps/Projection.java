package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection (play-services-maps): turns points on the screen into
 * places on the map and back, for the camera and view size it was made with. Like Google's maps
 * it uses the Web Mercator projection, the whole world being 256 pixels wide at zoom 0 and twice
 * as wide at each zoom level up.
 */
public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    /**
     * Only the target and zoom are used: bearing and tilt are ignored, whereas Google's projection
     * turns and tilts with the camera.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = 256.0 * Math.pow(2.0, camera.zoom);
        this.centerX = toWorldX(camera.target.longitude) * worldSize;
        this.centerY = toWorldY(camera.target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    /** x from 0 (180° west) to 1 (180° east). */
    static double toWorldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y from 0 (far north) to 1 (far south). */
    static double toWorldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double toLongitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double toLatitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    public Point toScreenLocation(LatLng location) {
        double x = toWorldX(location.longitude) * worldSize - centerX + width / 2.0;
        double y = toWorldY(location.latitude) * worldSize - centerY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / worldSize;
        double y = (centerY + point.y - height / 2.0) / worldSize;
        return new LatLng(toLatitude(y), toLongitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
