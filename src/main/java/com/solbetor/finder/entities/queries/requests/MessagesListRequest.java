/*
 * Carries one integer request type, which is 0 unless set.
 */
package com.solbetor.finder.entities.queries.requests;

public class MessagesListRequest extends BaseRequest {

    private int requestType;

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
}
