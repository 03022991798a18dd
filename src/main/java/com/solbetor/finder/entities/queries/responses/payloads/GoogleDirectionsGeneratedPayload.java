/*
 * Unlike the raw payload, it extends BasePayload, so a single settable route can travel in a
 * BaseResponse like any other reply.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.directions.DirectionsRoute;

/**
 * The first route of a directions reply, as parsed.
 */
public class GoogleDirectionsGeneratedPayload extends BasePayload {

    private DirectionsRoute route;

    public DirectionsRoute getRoute() {
        return route;
    }

    public void setRoute(DirectionsRoute route) {
        this.route = route;
    }
}
