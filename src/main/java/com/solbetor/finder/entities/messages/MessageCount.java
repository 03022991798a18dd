package com.solbetor.finder.entities.messages;

import java.io.Serializable;

/**
 * How many messages the device has, and how many of them are not opened yet.
 */
public class MessageCount implements Serializable {

    private int total;
    private int unopened;

    public int getTotal() {
        return total;
    }

    public int getUnopened() {
        return unopened;
    }
}
