/*
 * Shows one message as a text screen and reports it to the server as opened. buildContent needs a
 * "message" or "guid" key in the saved-state bundle and closes the screen when both are missing.
 * When a message is present, a mark-as-opened call is started before the parent builds the text
 * content. A success response with request id 454587770 carries a refreshed count, which is
 * published through the application's flow manager with this screen passed alongside it.
 */
package com.solbetor.finder.screens.messages;

import android.os.Bundle;
import android.view.Menu;

import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.messages.MessageCount;
import com.solbetor.finder.entities.queries.requests.MessagesIdsRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.messages.MessagesMarkAsOpenedCall;
import com.solbetor.finder.screens.TextScreen;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailsScreen extends TextScreen {

    @Override
    protected void buildContent(Bundle savedInstanceState) {
        // With only "guid" present, the content is built but no mark-as-opened call is made.
        if (savedInstanceState != null && (savedInstanceState.containsKey("message")
                                           || savedInstanceState.containsKey("guid"))) {
            if (savedInstanceState.containsKey("message")) {
                markMessageRead((Message)savedInstanceState.get("message"));
            }

            super.buildContent(savedInstanceState);
            getContentView().setPadding(15, 15, 15, 15);
        } else {
            finish();
        }
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void openMessage(Message message) {
        // Messages opened from this screen are only reported as opened; the parent's openMessage
        // is not called, so no navigation happens here.
        markMessageRead(message);
    }

    private void markMessageRead(Message message) {
        // The request always holds exactly one id; for example, a message with id 42 sends the
        // list [42].
        MessagesIdsRequest request = new MessagesIdsRequest();
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(message.getId());
        request.setMessageIds(ids);
        new MessagesMarkAsOpenedCall(this, this, request).start();
    }

    @Override
    public void onSuccess(int requestId, BaseResponse<? extends BasePayload> response) {
        // The parent handles the response first; only the count response is handled here, and any
        // other id is ignored.
        super.onSuccess(requestId, response);
        switch (requestId) {
            case 454587770:
                updateMessageCount((MessagesCountPayload)response.getPayload());
                break;
            default:
                break;
        }
    }

    /**
     * Publishes the refreshed message count.
     *
     * @param payload
     *            the response payload containing the refreshed message count
     */
    private void updateMessageCount(MessagesCountPayload payload) {
        // A null payload publishes nothing.
        if (payload != null) {
            publishCount(payload.getMessageCount());
        }
    }

    @Override
    protected void publishCount(MessageCount count) {
        getGbApplication().getFlowManager().publish(count, this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This screen shows no menu
        return false;
    }

    @Override
    public String getStyleId() {
        return "MessageDetailsScreen";
    }

    @Override
    protected String getScreenTitle() {
        return "Message Details";
    }

}
