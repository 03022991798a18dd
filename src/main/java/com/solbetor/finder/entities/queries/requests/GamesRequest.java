/*
 * Carries only the current game user id, which is read once from the credential store when the
 * request is constructed.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.helpers.credentials.CredentialStore;

public class GamesRequest extends BaseRequest {

    private int gameUserId;

    public GamesRequest(Context context) {
        // With no stored id the "-1" default yields -1, and a non-numeric stored value throws
        // NumberFormatException.
        gameUserId = Integer.parseInt(CredentialStore.getGameUserId(context, "-1"));
    }

    public int getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(int gameUserId) {
        this.gameUserId = gameUserId;
    }

}
