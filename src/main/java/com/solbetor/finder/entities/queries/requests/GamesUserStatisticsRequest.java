/*
 * Asks for statistics for the listed game types; the list is held by reference and stays null
 * unless set.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import java.util.List;

public class GamesUserStatisticsRequest extends GamesRequest {

    private List<Integer> availableGameTypes;

    public GamesUserStatisticsRequest(Context context) {
        super(context);
    }

    public void setAvailableGameTypes(List<Integer> availableGameTypes) {
        this.availableGameTypes = availableGameTypes;
    }
}
