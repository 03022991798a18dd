/*
 * Carries no fields of its own beyond those of GamesRequest.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesSpinAndWinSpinRequest extends GamesRequest {

    public GamesSpinAndWinSpinRequest(Context context) {
        super(context);
    }
}
