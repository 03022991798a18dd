/*
 * A single-field request whose action type is an integer code, passed on unchecked.
 */
package com.solbetor.finder.entities.queries.requests;

/**
 * Reports one tracked user action, identified by its action type.
 */
public class AccessTrackerRequest extends BaseRequest {

    private int actionType;

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
