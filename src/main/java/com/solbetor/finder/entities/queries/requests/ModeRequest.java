/*
 * Carries a single mode id, which is 0 until its setter runs.
 */
package com.solbetor.finder.entities.queries.requests;

public class ModeRequest extends BaseRequest {

    private int modeId;

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }
}
