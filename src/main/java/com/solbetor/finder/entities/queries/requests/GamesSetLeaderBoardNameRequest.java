/*
 * Declares no fields; the request consists only of what GamesRequest carries.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesSetLeaderBoardNameRequest extends GamesRequest {

    public GamesSetLeaderBoardNameRequest(Context context) {
        super(context);
    }
}
