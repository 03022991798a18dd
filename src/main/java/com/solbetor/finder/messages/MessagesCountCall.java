package com.solbetor.finder.messages;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * This is the only call here that fixes BaseQuery's type parameters: payload MessagesCountPayload,
 * request BaseRequest.
 */
public class MessagesCountCall extends BaseQuery<MessagesCountPayload, BaseRequest> {
    public MessagesCountCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected BaseRequest createRequest() {
        // The count takes no parameters, so a plain BaseRequest is sent.
        return new BaseRequest();
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Messages/Count";
    }

    @Override
    protected int getOperationId() {
        return 8797881;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<MessagesCountResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
