/*
 * Adds a list of slide schedule ids to the home-slides fields; the list is held by reference and
 * stays null until set.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import java.util.List;

public class SlidesGetByScheduleIdRequest extends SlidesHomeRequest {

    private List<Integer> slideScheduleIds;

    public SlidesGetByScheduleIdRequest(Context context) {
        super(context);
    }

    public void setSlideScheduleIds(List<Integer> slideScheduleIds) {
        this.slideScheduleIds = slideScheduleIds;
    }
}
