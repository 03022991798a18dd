package com.solbetor.finder.messages;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.MessageDetailsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.MessageDetailsResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Fetches one message by campaign GUID. A new MessageDetailsRequest is built on each call from the
 * stored GUID.
 */
public class MessageDetailsCall extends BaseQuery {
    private final String campaignGuid;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public MessageDetailsCall(Context context, ResponseListener responseListener, String campaignGuid) {
        super(context, responseListener);
        this.campaignGuid = campaignGuid;
    }

    protected MessageDetailsRequest buildRequest() {
        MessageDetailsRequest messageDetailsRequest = new MessageDetailsRequest();
        // The GUID is passed through unchecked, so a null or empty value reaches the request as
        // given.
        messageDetailsRequest.setCampaignGuid(this.campaignGuid);
        return messageDetailsRequest;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Messages/Details";
    }

    @Override
    protected int getOperationId() {
        return 51110;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<MessageDetailsResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
