/*
 * Posts to the social media status endpoint with a new SocialMediaUpdateStatusRequest and decodes
 * the reply as SocialMediaUpdateStatusResponse. The query carries no parameters of its own.
 */
package com.solbetor.finder.socialmedia;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SocialMediaUpdateStatusRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.SocialMediaUpdateStatusResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SocialMediaStatusQuery extends BaseQuery {


    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    public SocialMediaStatusQuery(Context context, ResponseListener listener) {
        super(context, listener);
    }

    protected SocialMediaUpdateStatusRequest buildRequest() {
        // The request is created without the context and no fields are set, so it carries only
        // what its own constructor gives it.
        SocialMediaUpdateStatusRequest request = new SocialMediaUpdateStatusRequest();

        return request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/SocialMedia/Status";
    }

    @Override
    protected int getOperationId() {
        return 966666666;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<SocialMediaUpdateStatusResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        // Reports the runtime class's simple name.
        return getClass().getSimpleName();
    }
}
