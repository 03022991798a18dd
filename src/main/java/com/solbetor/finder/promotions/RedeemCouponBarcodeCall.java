package com.solbetor.finder.promotions;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.RedeemCouponGetBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.BarcodeImageResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Redeems a coupon and fetches its barcode image. Unlike the other calls, the operation id comes
 * from the caller.
 */
public class RedeemCouponBarcodeCall extends BaseQuery {
    private final RedeemCouponGetBarcodeRequest request;
    private final int requestCode;

    @Override
    protected BaseRequest createRequest() {
        return this.buildRequest();
    }

    public RedeemCouponBarcodeCall(Context context, ResponseListener responseListener, RedeemCouponGetBarcodeRequest redeemCouponGetBarcodeRequest, int requestCode) {
        super(context, responseListener);
        this.request = redeemCouponGetBarcodeRequest;
        // Stored per instance, so two redemptions can carry different operation ids.
        this.requestCode = requestCode;
    }

    protected RedeemCouponGetBarcodeRequest buildRequest() {
        return this.request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Promotions/RedeemCouponGetBarcode";
    }

    @Override
    protected int getOperationId() {
        return this.requestCode;
    }

    @Override
    protected Type getResponseType() {
        // The reply is parsed as BarcodeImageResponse, the same type the loyalty barcode call
        // uses.
        return new TypeToken<BarcodeImageResponse>() {
        }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
