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
 * Marks the caller's listed messages as opened. The request object is held by reference, not
 * copied.
 */
public class MessagesMarkAsOpenedCall extends BaseQuery {
    private final MessagesIdsRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public MessagesMarkAsOpenedCall(Context context, ResponseListener responseListener, MessagesIdsRequest messagesIdsRequest) {
        super(context, responseListener);
        this.request = messagesIdsRequest;
    }

    protected MessagesIdsRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Messages/MarkAsOpened";
    }

    @Override
    protected int getOperationId() {
        return 454587770;
    }

    @Override
    protected Type getResponseType() {
        // The reply is parsed as MessagesCountResponse, like the delete call.
        return new TypeToken<MessagesCountResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
