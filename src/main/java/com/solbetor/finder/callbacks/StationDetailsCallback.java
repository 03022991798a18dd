package com.solbetor.finder.callbacks;

import android.os.Handler;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationDetailsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.StationDetailsResponse;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.stores.StationDetailsQuery;
import com.solbetor.finder.screens.StandardActivity;

public abstract class StationDetailsCallback implements ResponseListener
{

    protected StandardActivity activity;
    protected int stationId;

    public StationDetailsCallback(int stationId, StandardActivity activity)
    {
        this.stationId = stationId;
        this.activity = activity;
    }

    public void loadStation()
    {
        activity.showDefaultDialog();
        new StationDetailsRequest().setStationId(stationId);
        StationDetailsQuery query = new StationDetailsQuery(activity, this, stationId);
        query.start();
    }

    @Override
    public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        // Other request codes are ignored, and the progress dialog stays open for them.
        if (requestCode == StationDetailsQuery.requestId)
        {
            // The subclass decides which screen opens. Cleanup runs after the hook, so a hook that
            // throws leaves the dialog showing.
            handleStationDetails((StationDetailsResponse) response);
            activity.dismissDialog();
            activity.enableButtons();
        }
    }

    @Override
    public void onFailure(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        activity.dismissDialog();
        activity.enableButtons();
        // Shows the shared error message from the application config under the internet_error key.
        DialogUtils.showMessage(activity, "internet_error", GBApplication.getInstance().getConfig().getErrorMessage());
    }

    @Override
    public void onInvalidRequestHash(int requestCode, BaseResponse<? extends BasePayload> response, BaseQuery<? extends BasePayload, ? extends BaseRequest> query)
    {
        activity.onInvalidRequestHash(requestCode, response, query);
    }

    @Override
    public Handler getHandler()
    {
        return activity.getHandler();
    }

    /**
     * Receives the successful response. Implementations choose where the station is shown.
     */
    protected abstract void handleStationDetails(StationDetailsResponse response);
}
