package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;

/**
 * Even a code-1 reply marks the account logged out, resets the discount to -1 and empties the
 * balance.
 */
public class LoyaltyLogoutCall extends LoyaltyBaseCall {
    public LoyaltyLogoutCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Loyalty/Logout";
    }

    @Override
    protected int getOperationId() {
        return 38734383;
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
