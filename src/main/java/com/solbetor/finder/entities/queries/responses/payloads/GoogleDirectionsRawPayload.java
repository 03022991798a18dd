/*
 * Does not extend BasePayload, so it cannot be the payload of a BaseResponse; it holds every route
 * the reply lists.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.directions.DirectionsRoute;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A directions reply as the directions API sends it. Its keys are lower case, so the field names
 * the app's upper-camel naming would give are overridden.
 */
public class GoogleDirectionsRawPayload {

    /**
     * The annotation fixes the JSON key, so the field can be renamed safely as long as the
     * annotation keeps "routes".
     */
    @SerializedName("routes")
    private List<DirectionsRoute> routes;

    public List<DirectionsRoute> getRoutes() {
        return routes;
    }
}
