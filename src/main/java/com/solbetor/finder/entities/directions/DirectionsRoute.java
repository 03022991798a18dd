/*
 * Maps a directions reply onto nested classes through Gson's SerializedName keys: bounds made of
 * two lat/lng points, and a private polyline wrapper whose points string only getPolylinePoints
 * exposes.
 */
package com.solbetor.finder.entities.directions;

import com.google.gson.annotations.SerializedName;

/**
 * One route of a directions reply, as the directions API sends it: the box it lies in and its
 * path as an encoded polyline. Its keys are lower case, so the names are given.
 */
public class DirectionsRoute {

    @SerializedName("bounds")
    private Bounds bounds;
    @SerializedName("overview_polyline")
    private Polyline overviewPolyline;

    public Bounds getBounds() {
        return bounds;
    }

    /**
     * The encoded points of the whole route.
     */
    public String getPolylinePoints() {
        // Throws NullPointerException when the reply had no overview_polyline, since the field is
        // then null.
        return overviewPolyline.points;
    }

    public static class Bounds {
        @SerializedName("northeast")
        private Point northeast;
        @SerializedName("southwest")
        private Point southwest;

        public Point getNortheast() {
            return northeast;
        }

        public Point getSouthwest() {
            return southwest;
        }
    }

    public static class Point {
        /**
         * A missing lat or lng stays 0.0.
         */
        @SerializedName("lat")
        private double lat;
        @SerializedName("lng")
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    private static class Polyline {
        @SerializedName("points")
        private String points;
    }
}
