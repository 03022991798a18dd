/*
 * Holds the origin, destination and optional waypoints of a directions lookup, all write-only.
 */
package com.solbetor.finder.entities.queries.requests;

import java.util.List;

/**
 * Sent as query parameters, so the field names are those of the directions API. The waypoints are
 * joined with "|".
 */
public class GoogleDirectionsRequest extends BaseRequest {

    private String origin;
    private String destination;
    /**
     * Null unless set; each entry is one waypoint string, stored by reference.
     */
    private List<String> waypoints;

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setWaypoints(List<String> waypoints) {
        this.waypoints = waypoints;
    }
}
