package com.solbetor.finder.entities.queries.responses.payloads;

/**
 * The first route of a directions reply, as parsed.
 */
public class GoogleDirectionsGeneratedPayload extends BasePayload {

    private Object route;

    public void setRoute(Object route) {
        this.route = route;
    }
}
