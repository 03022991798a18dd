package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;

/**
 * This is not a login call, so any reply other than code 2 clears the stored discount and points
 * balance.
 */
public class LoyaltyInitCall extends LoyaltyBaseCall {
    public LoyaltyInitCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Loyalty/Init";
    }

    @Override
    protected int getOperationId() {
        return 38734381;
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
