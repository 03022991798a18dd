package com.solbetor.finder.messages;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.MessagesIdsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Deletes the messages listed in the caller's request, which is sent unchanged.
 */
public class MessagesDeleteCall extends BaseQuery {
    private final MessagesIdsRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public MessagesDeleteCall(Context context, ResponseListener responseListener, MessagesIdsRequest messagesIdsRequest) {
        super(context, responseListener);
        this.request = messagesIdsRequest;
    }

    protected MessagesIdsRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Messages/Delete";
    }

    @Override
    protected int getOperationId() {
        return 5454;
    }

    @Override
    protected Type getResponseType() {
        // The reply is read as MessagesCountResponse, the same type the count call uses.
        return new TypeToken<MessagesCountResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
