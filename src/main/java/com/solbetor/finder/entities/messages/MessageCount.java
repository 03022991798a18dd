/*
 * Single counter with no setter; getUnopened returns 0 when the field was never filled, and
 * SessionState shows that as an empty label.
 */
package com.solbetor.finder.entities.messages;

import java.io.Serializable;

/**
 * How many of the device's messages are not opened yet.
 */
public class MessageCount implements Serializable {

    private int unopened;

    public int getUnopened() {
        return unopened;
    }
}
