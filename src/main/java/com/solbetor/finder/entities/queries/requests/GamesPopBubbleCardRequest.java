/*
 * Adds nothing of its own; every value sent comes from GamesRequest.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesPopBubbleCardRequest extends GamesRequest {

    public GamesPopBubbleCardRequest(Context context) {
        super(context);
    }
}
