/*
 * Fetches directions from the URL held in the directions_url string resource, using BaseQuery's
 * GET mode (mode 2). It then reduces the raw reply to a generated response holding at most the
 * first route. Because getBaseUrl is empty, the endpoint string is the complete URL. The caller's
 * request still goes through prepareRequest and the completeness check in start before it is sent.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.MickeyMart.finder.R;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GoogleDirectionsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.GoogleDirectionsGeneratedPayload;
import com.solbetor.finder.entities.queries.responses.payloads.GoogleDirectionsRawPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.GoogleDirectionsGeneratedResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GoogleDirectionsQuery extends BaseQuery {
    /**
     * Returned by getOperationId, so listener callbacks for this query carry this value.
     */
    public static int OPERATION_ID = 11012;
    private final GoogleDirectionsRequest directionsRequest;

    public GoogleDirectionsQuery(Context context, ResponseListener callback, GoogleDirectionsRequest request) {
        super(context, callback);
        this.directionsRequest = request;
        // sent as delimited parameters
        setMode(2);
    }

    @Override
    protected BaseRequest createRequest() {
        return getDirectionsRequest();
    }

    protected GoogleDirectionsRequest getDirectionsRequest() {
        return directionsRequest;
    }

    @Override
    protected String getBaseUrl() {
        // Empty, so runQuery's base URL plus endpoint is exactly the resource URL.
        return "";
    }

    @Override
    protected String getEndpoint(Context context) {
        return context.getString(R.string.directions_url);
    }

    @Override
    protected int getOperationId() {
        return OPERATION_ID;
    }

    private Type getRawPayloadType() {
        return new TypeToken<GoogleDirectionsRawPayload>() {
        }.getType();
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<GoogleDirectionsGeneratedResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }

    @Override
    protected BaseResponse<GoogleDirectionsGeneratedPayload> parseResponse(String response) {
        // getResponseType is not used for parsing here. The body is read as
        // GoogleDirectionsRawPayload, and the response is assembled by hand with the request
        // attached. An empty body parses to null, so getRoutes throws, and runQuery turns that
        // into the generic error response.
        GoogleDirectionsRawPayload responseObject = gson.fromJson(response, getRawPayloadType());
        GoogleDirectionsGeneratedResponse r = new GoogleDirectionsGeneratedResponse();
        r.setResponseCode(1);
        r.setRequest(directionsRequest);

        GoogleDirectionsGeneratedPayload trimmedPayload = new GoogleDirectionsGeneratedPayload();
        // With no routes, the code becomes 0, which dispatch treats as a failure, and the route is
        // null. Otherwise only the first route is kept and the code stays 1; for example, a reply
        // with three routes yields routes[0].
        if (CollectionUtils.isEmpty(responseObject.getRoutes())) {
            r.setResponseCode(0);
            trimmedPayload.setRoute(null);
        } else {
            trimmedPayload.setRoute(responseObject.getRoutes().get(0));
        }
        r.setPayload(trimmedPayload);
        return r;
    }
}
