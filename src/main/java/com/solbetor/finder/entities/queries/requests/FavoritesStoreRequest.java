/*
 * The setter stores the list reference itself, so changes made to that list before sending are
 * carried along.
 */
package com.solbetor.finder.entities.queries.requests;

import java.util.List;

/**
 * The full list of favourite station ids; the server replaces its stored list with it.
 */
public class FavoritesStoreRequest extends BaseRequest {

    private List<Integer> stationIds;

    public void setStationIds(List<Integer> stationIds) {
        this.stationIds = stationIds;
    }
}
