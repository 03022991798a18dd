/*
 * A Serializable base with a fixed serialVersionUID; every payload subclass inherits the request
 * token field and its accessors.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

import java.io.Serializable;

/**
 * Base of every reply payload. The request token the server hands out is read from the last
 * reply and goes into the signing key of the next request.
 */
public class BasePayload implements Serializable {

    private static final long serialVersionUID = -2373521683270186533L;
    /**
     * Null until it is set, either from a reply or by a caller.
     */
    private String requestToken;

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }
}
