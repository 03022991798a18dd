package com.solbetor.finder.promotions;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.PromotionsMarkAsOpenedRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Marks promotions as opened using the caller's request, which is held by reference and sent
 * unchanged.
 */
public class PromotionsMarkAsOpenedCall extends BaseQuery {
    private final PromotionsMarkAsOpenedRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public PromotionsMarkAsOpenedCall(Context context, ResponseListener responseListener, PromotionsMarkAsOpenedRequest promotionsMarkAsOpenedRequest) {
        super(context, responseListener);
        this.request = promotionsMarkAsOpenedRequest;
    }

    protected PromotionsMarkAsOpenedRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Promotions/MarkAsOpened";
    }

    @Override
    protected int getOperationId() {
        return 1276777;
    }

    @Override
    protected Type getResponseType() {
        // The reply is parsed as MessagesCountResponse, the same type the message mark-as-opened
        // call uses.
        return new TypeToken<MessagesCountResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
