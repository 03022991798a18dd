/*
 * Names one web view by an integer id, which is 0 until set.
 */
package com.solbetor.finder.entities.queries.requests;

public class WebViewByIdRequest extends BaseRequest {

    private int webViewId;

    public void setWebViewId(int webViewId) {
        this.webViewId = webViewId;
    }
}
