package com.solbetor.finder.loyalty;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.LoyaltyBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.BarcodeImageResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Fetches a loyalty barcode image. The caller supplies the whole request, and it is sent as given.
 */
public class LoyaltyBarcodeCall extends BaseQuery {
    /**
     * This is static and mutable, so assigning it changes the operation id of every instance,
     * including ones already built.
     */
    public static int requestCode = 48984;
    private final LoyaltyBarcodeRequest request;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public LoyaltyBarcodeCall(Context context, ResponseListener responseListener, LoyaltyBarcodeRequest loyaltyBarcodeRequest) {
        super(context, responseListener);
        this.request = loyaltyBarcodeRequest;
    }

    protected LoyaltyBarcodeRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Loyalty/Barcode";
    }

    @Override
    protected int getOperationId() {
        return requestCode;
    }

    @Override
    protected Type getResponseType() {
        // The reply is parsed as BarcodeImageResponse, not the RewardsResponse that the
        // LoyaltyBaseCall subclasses use.
        return new TypeToken<BarcodeImageResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
