/*
 * Has no fields of its own, so only the GamesRequest fields are sent.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesPopBubbleInitRequest extends GamesRequest {

    public GamesPopBubbleInitRequest(Context context) {
        super(context);
    }
}
