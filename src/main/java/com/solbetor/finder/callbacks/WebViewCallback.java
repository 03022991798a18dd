package com.solbetor.finder.callbacks;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.WebViewByIdRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.WebViewByIdPayload;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.queries.WebViewDetailsTask;
import com.solbetor.finder.screens.StandardActivity;

public class WebViewCallback implements ResponseListener
{

    private StandardActivity activity;

    public WebViewCallback(StandardActivity activity)
    {
        this.activity = activity;
    }

    public void loadWebView(int id)
    {
        activity.showDefaultDialog();
        WebViewByIdRequest request = new WebViewByIdRequest();
        request.setWebViewId(id);
        WebViewDetailsTask task = new WebViewDetailsTask(activity, this, request);
        task.start();
    }

    @Override
    public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        // Responses with other request codes are ignored, and the dialog then stays open.
        if(requestCode == WebViewDetailsTask.requestCode)
        {
            showWebView((WebViewByIdPayload) response.getPayload());
            activity.dismissDialog();
            activity.enableButtons();
        }
    }

    @Override
    public void onFailure(int requestCode, BaseResponse<? extends BasePayload> response)
    {
        activity.dismissDialog();
        activity.enableButtons();
        // Toast.LENGTH_LONG is passed as the extra argument next to the message key.
        DialogUtils.showMessage(activity, "WebViewByIdController.Toast.ConnectionError", Toast.LENGTH_LONG);
    }

    @Override
    public void onInvalidRequestHash(int i, BaseResponse<? extends BasePayload> baseResponse, BaseQuery<? extends BasePayload, ? extends BaseRequest> baseQuery)
    {
        activity.onInvalidRequestHash(i, baseResponse, baseQuery);
    }

    @Override
    public Handler getHandler()
    {
        return activity.getHandler();
    }

    /**
     * Builds a detached View that is never added to a layout. Its id is set to 9 and its tag holds
     * the payload's web view, and it is passed to ScreenActionHandler.onViewClicked. The web view
     * therefore takes the same click-handling path as a tapped view; the handler reads the id and
     * tag.
     */
    private void showWebView(WebViewByIdPayload payload)
    {
        ScreenActionHandler handler = new ScreenActionHandler(activity);
        int id = 9;
        View v = new View(activity);
        v.setId(id);
        v.setTag(payload.getWebView());
        handler.onViewClicked(v);
    }

}
