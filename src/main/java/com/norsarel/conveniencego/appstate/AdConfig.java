/*
 * Reads the ad settings once from a JSON block and keeps them. AppController holds one and answers
 * the ad duration and disabled questions from it.
 */
package com.norsarel.conveniencego.appstate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The advertisements shown while fueling, from the "Advertisements" block of the company info:
 * each ad names its image file in the company's cache directory and may carry its own duration.
 * Without that block there are no ads.
 */
public class AdConfig {

    private JSONArray ads;
    private int delaySeconds;
    private int duration;
    private String content;
    private boolean disabled;

    /**
     * An empty configuration: no ads.
     */
    public AdConfig() {
        this(new JSONObject());
    }

    /**
     * Reads Ads (array of {image, duration}), DelaySeconds (idle time before the ads open),
     * Duration (seconds per ad), Content (parameters handed to the ads screen) and Disabled.
     */
    public AdConfig(JSONObject json) {
        ads = json.optJSONArray("Ads");
        // A missing or non-array Ads value becomes an empty array, so getAds never returns null.
        if (ads == null) {
            ads = new JSONArray();
        }
        // Missing values default to 30 seconds before the ads and 8 seconds per ad.
        delaySeconds = json.optInt("DelaySeconds", 30);
        duration = json.optInt("Duration", 8);
        content = json.optString("Content", "");
        // Disabled defaults to whether there are no ads: {"Ads":[]} gives true, and one ad without
        // a Disabled key gives false.
        disabled = json.optBoolean("Disabled", ads.length() == 0);
    }

    public JSONArray getAds() {
        return ads;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public int getDuration() {
        return duration;
    }

    public String getContent() {
        return content;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
