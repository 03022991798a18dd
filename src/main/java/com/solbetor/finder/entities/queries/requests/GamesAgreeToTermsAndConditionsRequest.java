/*
 * Adds no fields; it sends only what GamesRequest holds, built from the Context passed in.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

public class GamesAgreeToTermsAndConditionsRequest extends GamesRequest {

    public GamesAgreeToTermsAndConditionsRequest(Context context) {
        super(context);
    }
}
