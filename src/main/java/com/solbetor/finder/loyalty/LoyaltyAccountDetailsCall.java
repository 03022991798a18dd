package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;

/**
 * One of only two calls whose code-1 reply LoyaltyBaseCall.deliver treats as logged in, storing
 * discount and points.
 */
public class LoyaltyAccountDetailsCall extends LoyaltyBaseCall {
    public LoyaltyAccountDetailsCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Loyalty/AccountDetails";
    }

    @Override
    protected int getOperationId() {
        return 3873438;
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
