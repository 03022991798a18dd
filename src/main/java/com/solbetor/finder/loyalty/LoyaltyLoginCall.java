package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;

/**
 * A code-1 reply sets loyaltyLoggedIn and, when account details are present, stores the discount
 * and points.
 */
public class LoyaltyLoginCall extends LoyaltyBaseCall {
    public LoyaltyLoginCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Loyalty/Login";
    }

    @Override
    protected int getOperationId() {
        return 38734382;
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
