/*
 * Holds the message ids by reference; an unset list stays null rather than empty.
 */
package com.solbetor.finder.entities.queries.requests;

import java.util.List;

/**
 * Names the messages an action applies to, such as delete or mark as opened.
 */
public class MessagesIdsRequest extends BaseRequest {

    private List<Integer> messageIds;

    public void setMessageIds(List<Integer> messageIds) {
        this.messageIds = messageIds;
    }
}
