/*
 * Pairs a list of messages with the current message count; the list is typed as ArrayList and
 * returned as held, so callers share it and can change it.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.messages.MessageCount;

import java.util.ArrayList;

public class MessagesListPayload extends BasePayload {

    private ArrayList<Message> messages;
    private MessageCount messageCount;

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public MessageCount getMessageCount() {
        return messageCount;
    }
}
