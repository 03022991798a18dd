package com.solbetor.finder.promotions;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.promotions.Paging;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.PromotionsListRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.PromotionsListResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Runs a promotion search. Missing paging is filled in on the caller's own request object before
 * sending.
 */
public class PromotionsSearchCall extends BaseQuery {
    /**
     * Static and mutable, and shared by all instances as the operation id.
     */
    public static int requestCode = 111;
    private final PromotionsListRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public PromotionsSearchCall(Context context, ResponseListener responseListener, PromotionsListRequest promotionsListRequest) {
        super(context, responseListener);
        this.request = promotionsListRequest;
    }

    // Defaults missing coupon and deal paging to the first page
    protected PromotionsListRequest buildRequest() {
        // When both fields are null, one Paging object fills both, so changing its page number
        // through one also changes the other.
        Paging paging = new Paging();
        paging.setPageNumber(1);
        // Only null paging is replaced, so a page number the caller set is kept.
        if (this.request.getCouponsPaging() == null) {
            this.request.setCouponsPaging(paging);
        }
        if (this.request.getDealsPaging() == null) {
            this.request.setDealsPaging(paging);
        }
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Promotions/SearchResults";
    }

    @Override
    protected int getOperationId() {
        return requestCode;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<PromotionsListResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
