/*
 * One callback that hands over the tapped MessageRow itself rather than its position.
 */
package com.solbetor.finder.listeners;

import com.solbetor.finder.ui.rows.MessageRow;

/**
 * Told when a row of the message list is tapped.
 */
public interface MessageListListener {
    public void onMessageClicked(MessageRow row);
}
