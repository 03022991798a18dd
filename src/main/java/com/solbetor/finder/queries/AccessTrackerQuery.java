/*
 * Sends a caller-supplied AccessTrackerRequest to the track-action endpoint through BaseQuery's
 * start flow, which stamps device, location and version fields before sending. The reply is parsed
 * as a BaseResponse with a plain BasePayload.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.entities.queries.requests.AccessTrackerRequest;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.listeners.ResponseListener;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AccessTrackerQuery extends BaseQuery {
    private final AccessTrackerRequest request;

    public AccessTrackerQuery(Context context, ResponseListener callback, AccessTrackerRequest request) {
        super(context, callback);
        this.request = request;
    }

    @Override
    protected BaseRequest createRequest() {
        // Returns the very instance given to the constructor, so BaseQuery.prepareRequest writes
        // its fields into the caller's request object.
        return getAccessTrackerRequest();
    }

    protected AccessTrackerRequest getAccessTrackerRequest() {
        return request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/TrackAction";
    }

    @Override
    protected int getOperationId() {
        // Passed to every ResponseListener callback, letting the listener tell this query's
        // results from those of other queries.
        return 8988342;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<BaseResponse<BasePayload>>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
