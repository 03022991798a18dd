/*
 * Pairs a MessageCount with a Context. Both are stored through the setters in the constructor and
 * can be replaced later.
 */
package com.solbetor.finder.models.map.events;

import android.content.Context;

import com.solbetor.finder.entities.messages.MessageCount;

public class MessageCountHolder {

    private MessageCount messageCount;
    /**
     * This is a strong reference, so a Context passed here stays reachable for as long as the
     * holder is.
     */
    private Context context;

    public MessageCountHolder(MessageCount messageCount, Context context) {
        setMessageCount(messageCount);
        setContext(context);
    }

    public MessageCount getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(MessageCount messageCount) {
        this.messageCount = messageCount;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
