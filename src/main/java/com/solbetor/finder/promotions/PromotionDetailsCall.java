package com.solbetor.finder.promotions;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.PromotionDetailsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.PromotionDetailsResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Looks up a promotion via GetByCampaignGuidOrPromoId. Which identifier is used depends on what
 * the caller set in the request.
 */
public class PromotionDetailsCall extends BaseQuery {
    private final PromotionDetailsRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public PromotionDetailsCall(Context context, ResponseListener responseListener, PromotionDetailsRequest promotionDetailsRequest) {
        super(context, responseListener);
        this.request = promotionDetailsRequest;
    }

    /**
     * Returns the same request instance each time; no defaults are filled in here.
     */
    protected PromotionDetailsRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Promotions/GetByCampaignGuidOrPromoId";
    }

    @Override
    protected int getOperationId() {
        return 3462348;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<PromotionDetailsResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
