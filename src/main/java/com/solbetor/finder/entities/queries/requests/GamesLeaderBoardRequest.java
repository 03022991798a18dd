/*
 * Adds no fields of its own; it sends only what GamesRequest holds.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesLeaderBoardRequest extends GamesRequest {

    public GamesLeaderBoardRequest(Context context) {
        super(context);
    }
}
