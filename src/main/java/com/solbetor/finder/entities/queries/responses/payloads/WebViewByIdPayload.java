/*
 * Wraps a single web view description; the field is null when the reply carries none.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import com.solbetor.finder.entities.unsorted.WebViewDescription;

public class WebViewByIdPayload extends BasePayload {

    private WebViewDescription webView;

    public WebViewDescription getWebView() {
        return webView;
    }
}
