package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.RewardsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.RewardsPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.RewardsResponse;
import com.solbetor.finder.entities.rewards.AccountDetails;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Base for the loyalty calls. Each sends a fresh RewardsRequest and, on delivery, updates the
 * shared flow-manager login state and the stored rewards values.
 */
public abstract class LoyaltyBaseCall extends BaseQuery {
    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public LoyaltyBaseCall(Context context, ResponseListener responseListener) {
        super(context, responseListener);
    }

    /**
     * A new request is built on every call from the current context.
     */
    protected RewardsRequest buildRequest() {
        return new RewardsRequest(this.context);
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<RewardsResponse>() {
        }.getType();
    }

    /**
     * The flow manager and preferences are written before super.deliver runs, so anything reading
     * them from inside it already sees the new values.
     */
    @Override
    public void deliver(BaseResponse baseResponse) {
        GBApplication instance = GBApplication.getInstance();
        Preferences preferences = new Preferences(this.context);
        RewardsResponse rewardsResponse = new RewardsResponse();
        rewardsResponse.setResponseCode(baseResponse.getResponseCode());
        rewardsResponse.setErrorCode(baseResponse.getErrorCode());
        rewardsResponse.setMessage(baseResponse.getMessage());
        rewardsResponse.setRawResponse(baseResponse.getRawResponse());
        // The payload must be a RewardsPayload; any other type throws ClassCastException here.
        rewardsResponse.setPayload((RewardsPayload) baseResponse.getPayload());
        instance.getFlowManager().rewardsResponse = rewardsResponse;
        // Code 2 clears the login flag but leaves the stored discount and points untouched.
        if (rewardsResponse.getResponseCode() == 2) {
            instance.getFlowManager().loyaltyLoggedIn = false;
        } else {
            // Only a successful login or account-details response marks the loyalty account as logged in
            instance.getFlowManager().loyaltyLoggedIn = (this instanceof LoyaltyLoginCall || this instanceof LoyaltyAccountDetailsCall) && rewardsResponse.getResponseCode() == 1;
            if (instance.getFlowManager().loyaltyLoggedIn) {
                AccountDetails accountDetails = rewardsResponse.getPayload().getAccountDetails();
                // Without account details, the previously stored discount and points stay as they
                // were.
                if (accountDetails != null) {
                    preferences.setPerGallonDiscount(accountDetails.getPerGallonDiscountValue());
                    preferences.setPointsBalance(accountDetails.getPointsBalanceValue());
                }
            } else {
                // When not logged in, the discount is stored as -1 and the points balance as an
                // empty string.
                preferences.setPerGallonDiscount(-1.0f);
                preferences.setPointsBalance("");
            }
        }
        super.deliver(baseResponse);
    }
}
