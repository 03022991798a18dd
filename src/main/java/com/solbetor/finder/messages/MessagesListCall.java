package com.solbetor.finder.messages;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.MessagesListRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesListResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Sends the caller's MessagesListRequest unchanged to the ListAndCount endpoint and parses the
 * reply as MessagesListResponse.
 */
public class MessagesListCall extends BaseQuery {
    private final MessagesListRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public MessagesListCall(Context context, ResponseListener responseListener, MessagesListRequest messagesListRequest) {
        super(context, responseListener);
        this.request = messagesListRequest;
    }

    /**
     * Returns the same object every time, so changes the caller makes after construction are sent
     * too.
     */
    protected MessagesListRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Messages/ListAndCount";
    }

    @Override
    protected int getOperationId() {
        return 8878910;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<MessagesListResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
