/*
 * Requests slides for a chosen set of schedule ids. It reuses the home slides query's common
 * fields and response type, but sends a schedule-id request to its own endpoint. Call
 * setScheduleIds before the request is built.
 */
package com.solbetor.finder.slides;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SlidesGetByScheduleIdRequest;
import com.solbetor.finder.entities.queries.requests.SlidesHomeRequest;

import java.util.List;

public class SlidesByScheduleIdsQuery extends SlidesHomeQuery {
    private List<Integer> scheduleIds;

    /**
     * Both request hooks return the same builder, so whichever one the base class calls, the
     * schedule-id request is sent.
     */
    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    @Override
    protected SlidesHomeRequest buildHomeRequest() {
        return buildRequest();
    }

    public SlidesByScheduleIdsQuery(Context context, ResponseListener listener) {
        super(context, listener);
    }

    protected SlidesGetByScheduleIdRequest buildRequest() {
        SlidesGetByScheduleIdRequest request = new SlidesGetByScheduleIdRequest(context);
        // Only the common fields are filled here, so unlike the home request no device location is
        // added.
        super.populateHomeRequest(request);

        request.setSlideScheduleIds(getScheduleIds());
        return request;
    }

    public List<Integer> getScheduleIds() {
       return scheduleIds;
    }

    public void setScheduleIds(List<Integer> scheduleIds) {
        this.scheduleIds = scheduleIds;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Slides/ScheduleIds";
    }

    @Override
    protected int getOperationId() {
        return 1450;
    }
}
