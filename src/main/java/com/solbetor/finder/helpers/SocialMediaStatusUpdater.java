/*
 * Runs a social media status query for an activity and forwards its result to a callback supplied
 * by the caller. submitStatusUpdate starts the query with this object as its listener. Success and
 * failure are passed on with the response cast to SocialMediaUpdateStatusResponse, and getHandler
 * hands the activity's handler to the query.
 */
package com.solbetor.finder.helpers;

import android.os.Handler;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.SocialMediaUpdateStatusResponse;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.socialmedia.SocialMediaStatusQuery;
import com.solbetor.finder.screens.StandardActivity;

public class SocialMediaStatusUpdater implements ResponseListener {

    public interface UpdateCallback {
        public void onUpdateSucceeded(SocialMediaUpdateStatusResponse response);
        public void onUpdateFailed(SocialMediaUpdateStatusResponse response);
    }

    private final StandardActivity activity;
    /**
     * Must be non-null, since both result methods call it without a check.
     */
    private UpdateCallback callback;

    public SocialMediaStatusUpdater(UpdateCallback callback, StandardActivity activity) {
        this.activity = activity;
        this.callback = callback;
    }

    public void submitStatusUpdate() {
        SocialMediaStatusQuery query = new SocialMediaStatusQuery(activity, this);
        query.start();
    }

    @Override
    public void onSuccess(int calledFrom, BaseResponse<? extends BasePayload> baseResponse) {
        // The cast assumes the query delivers that response type; any other subtype throws
        // ClassCastException here.
        callback.onUpdateSucceeded((SocialMediaUpdateStatusResponse) baseResponse);
    }

    @Override
    public void onFailure(int calledFrom, BaseResponse<? extends BasePayload> baseResponse) {
        callback.onUpdateFailed((SocialMediaUpdateStatusResponse) baseResponse);
    }

    /**
     * An invalid request hash reaches neither callback method, so the caller hears nothing in that
     * case.
     */
    @Override
    public void onInvalidRequestHash(int calledFrom, BaseResponse<? extends BasePayload> baseResponse, BaseQuery<? extends BasePayload, ? extends BaseRequest> baseQuery) {

    }

    @Override
    public Handler getHandler() {
        return activity.getHandler();
    }
}
