package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (play-services-analytics). send() adds the tracking id
 * ("&tid") and the current screen name ("&cd") to the hit, as Google's tracker does, and writes
 * the hit to the log.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;
    private double sampleRate = 100.0;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    /**
     * Every hit is logged: the sample rate and exception reporting are only stored, unlike
     * Google's tracker, which samples hits and reports uncaught exceptions.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(GoogleAnalytics.TAG, "Hit: " + hit);
    }
}
