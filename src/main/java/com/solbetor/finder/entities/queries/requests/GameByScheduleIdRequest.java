/*
 * Extends GamesInitRequest with a schedule id fixed at construction; there is no setter, so it
 * cannot change afterwards.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

/**
 * Starts the game of one schedule.
 */
public class GameByScheduleIdRequest extends GamesInitRequest {

    private int scheduleId;

    public GameByScheduleIdRequest(int scheduleId, Context context) {
        super(context);
        this.scheduleId = scheduleId;
    }
}
