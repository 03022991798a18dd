/*
 * Displays one message's body in a TextView that takes the place of the scroll view's content.
 * buildContent picks the source: a Message in the extras is shown at once. Otherwise a progress
 * dialog opens and MessageDetailsCall fetches the message by the "guid" extra, with this screen as
 * listener. onSuccess lets the base class close the dialog, parses the "Payload" member of the raw
 * JSON into a Message, shows it and passes it to openMessage.
 */
package com.solbetor.finder.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.messages.MessageDetailsCall;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Shows the text of one message. The message comes in the "message" extra, or is loaded by its
 * campaign guid from the "guid" extra; a loaded message is handed to openMessage.
 */
public abstract class TextScreen extends StandardActivity {
    private TextView textView;

    @Override
    protected void buildContent(Bundle bundle) {
        textView = new TextView(this);
        // A ScrollView takes a single child, so any existing view is removed first.
        scrollView.removeAllViews();
        scrollView.addView(textView);
        if (bundle.containsKey("message")) {
            showMessage((Message) bundle.get("message"));
        } else {
            showDefaultDialog();
            // This screen is both context and listener, so the result comes back through
            // onSuccess.
            new MessageDetailsCall(this, this, bundle.getString("guid")).start();
        }
    }

    @Override
    public View getContentView() {
        return textView;
    }

    /**
     * Told about a message that was loaded by its guid.
     */
    protected abstract void openMessage(Message message);

    private void showMessage(Message message) {
        textView.setText(message.getBody());
    }

    /**
     * The details response carries the message as its payload.
     */
    @Override
    public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
        super.onSuccess(operationId, response);
        // Other operations, and responses with no raw text, get only the base dialog and button
        // handling.
        if (operationId == 51110 && response.getRawResponse() != null) {
            JsonElement payload = new JsonParser().parse(response.getRawResponse()).getAsJsonObject().get("Payload");
            // Gson returns null for a missing Payload, and then the screen is left unchanged.
            Message message = BaseQuery.createGson().fromJson(payload, Message.class);
            if (message != null) {
                showMessage(message);
                openMessage(message);
            }
        }
    }
}
