/*
 * Sends a caller-built favourite-store request to the stores favourite endpoint and expects an
 * EmptyResponse, so success carries no payload.
 */
package com.solbetor.finder.stores;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.FavoritesStoreRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FavoritesStoreQuery extends BaseQuery {

    /**
     * The caller fills this request completely; the query adds nothing.
     */
    private final FavoritesStoreRequest favoritesRequest;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    public FavoritesStoreQuery(Context context, ResponseListener listener, FavoritesStoreRequest request) {
        super(context, listener);
        this.favoritesRequest = request;
    }

    protected FavoritesStoreRequest buildRequest() {
        // Returns the very object passed to the constructor, so changes the caller makes to it
        // before the request is created are sent, and repeated builds share one instance.
        FavoritesStoreRequest request = favoritesRequest;

        return request;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Stores/Favourite";
    }

    @Override
    protected int getOperationId() {
        return 5656;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<EmptyResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
