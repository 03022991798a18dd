/*
 * Adds a games user id and two cache-version values to the WebViewRequest fields. InitRequest,
 * SlidesScreenRequest and SlidesGetByScheduleIdRequest build on it.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.entities.configuration.AppConfigCacheVersions;

/**
 * Asks for the home slides. Screen size and density come from WebViewRequest; the cache versions
 * tell the server which configuration it need not send again.
 */
public class SlidesHomeRequest extends WebViewRequest {

    /**
     * Stays 0 until set.
     */
    private int gameUserId;
    /**
     * The cache-version object has a getter, so callers can read it and change it in place; the
     * slide style versions are a single string.
     */
    private AppConfigCacheVersions appConfigCacheVersions;
    private String slideStyleCacheVersions;

    public SlidesHomeRequest(Context context) {
        super(context);
    }

    public void setGameUserId(int gameUserId) {
        this.gameUserId = gameUserId;
    }

    public AppConfigCacheVersions getAppConfigCacheVersions() {
        return appConfigCacheVersions;
    }

    public void setAppConfigCacheVersions(AppConfigCacheVersions appConfigCacheVersions) {
        this.appConfigCacheVersions = appConfigCacheVersions;
    }

    public void setSlideStyleCacheVersions(String slideStyleCacheVersions) {
        this.slideStyleCacheVersions = slideStyleCacheVersions;
    }
}
