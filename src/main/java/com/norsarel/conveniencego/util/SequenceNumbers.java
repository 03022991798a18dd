/*
 * Keeps one counter for the whole process and hands out its values as strings, alongside a
 * User-Agent prefix built from the app version.
 */
package com.norsarel.conveniencego.util;

import com.norsarel.conveniencego.Congo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the requests sent to the ConvenienceGo services, and gives the User-Agent prefix they
 * are sent with.
 */
public final class SequenceNumbers {

    /**
     * Starts at 0, so the first number is "1". incrementAndGet is atomic, so two threads never get
     * the same number, and getSequenceNumber advances the counter just as next does.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    private SequenceNumbers() {
    }

    /**
     * The number of the next request; each call gives a new one.
     */
    public static String next() {
        return String.valueOf(sequence.incrementAndGet());
    }

    public static String getSequenceNumber() {
        return next();
    }

    /**
     * "ConvenienceGo/<version> ", put in front of the device's own agent.
     */
    public static String getUserAgentPrefix() {
        return "ConvenienceGo/" + Congo.getVersion() + " ";
    }
}
