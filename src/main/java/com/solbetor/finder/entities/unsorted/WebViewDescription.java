/*
 * A read-only description of a web page entry: its url and title, how it is requested, where it is
 * listed, how it is shown, and whether it opens outside the app. There are only getters, so the
 * values stay as they were read.
 */
package com.solbetor.finder.entities.unsorted;

import java.io.Serializable;

/**
 * A web page the app can show. Http method 1 posts a WebViewRequest to the url; display location 1
 * lists it on the More screen.
 */
public class WebViewDescription implements Serializable {

    private String url;
    private String title;
    private int httpMethod;
    private int displayLocation;
    private boolean showTitleBar;
    private boolean navigationShouldStack;
    private boolean openUrlExternally;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public int getDisplayLocation() {
        return displayLocation;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public boolean isNavigationShouldStack() {
        return navigationShouldStack;
    }

    public boolean isOpenUrlExternally() {
        return openUrlExternally;
    }
}
