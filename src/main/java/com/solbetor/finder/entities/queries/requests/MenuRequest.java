/*
 * Names one station by id; the id is 0 unless set.
 */
package com.solbetor.finder.entities.queries.requests;

public class MenuRequest extends BaseRequest {

    private int stationId;

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }
}
