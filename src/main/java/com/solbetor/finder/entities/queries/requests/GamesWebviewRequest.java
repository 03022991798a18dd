/*
 * Extends the web view request with the game user id. The id is read from the credential store
 * after the base constructor has filled the display, search and device fields.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.helpers.credentials.CredentialStore;

public class GamesWebviewRequest extends WebViewRequest {

    private static final long serialVersionUID = 1L;

    private int gameUserId;

    public GamesWebviewRequest(Context context) {
        super(context);
        gameUserId = Integer.parseInt(CredentialStore.getGameUserId(context, "-1"));
    }
}
