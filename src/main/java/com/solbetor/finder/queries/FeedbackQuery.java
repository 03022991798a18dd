/*
 * Sends a caller-built FeedbackRequest to the customer-feedback endpoint through BaseQuery's start
 * flow, parsing the reply into EmptyResponse.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.FeedbackRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FeedbackQuery extends BaseQuery {
    private final FeedbackRequest request;

    public FeedbackQuery(Context context, ResponseListener callback, FeedbackRequest request) {
        super(context, callback);
        this.request = request;
    }

    @Override
    protected BaseRequest createRequest() {
        // Returns the constructor's instance, so prepareRequest stamps its device, location and
        // version fields onto the caller's object.
        return getFeedbackRequest();
    }

    protected FeedbackRequest getFeedbackRequest() {
        return request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/SDServices/MobileAppSubmitCustomerFeedback.ashx";
    }

    @Override
    protected int getOperationId() {
        // Passed to every ResponseListener callback for this query, so the listener can identify
        // feedback results.
        return 7489748;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<EmptyResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }

}
