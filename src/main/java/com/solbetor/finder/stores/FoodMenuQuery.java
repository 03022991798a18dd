/*
 * Sends a caller-supplied menu request unchanged to the food menu endpoint and decodes the reply
 * as MenuResponse.
 */
package com.solbetor.finder.stores;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.MenuRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.MenuResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FoodMenuQuery extends BaseQuery {
    private final MenuRequest menuRequest;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    /**
     * Public, static and non-final, so one value is shared by every instance and read each time
     * getOperationId runs. Assigning it changes the id for all later food menu queries.
     */
    public static int requestId = 567234;

    public FoodMenuQuery(Context context, ResponseListener listener,  MenuRequest menuRequest) {
        super(context, listener);
        this.menuRequest = menuRequest;
    }

    protected MenuRequest buildRequest() {
        // Returns the same instance on every build, with no fields added.
        return menuRequest;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Stores/FoodMenu";
    }

    @Override
    protected int getOperationId() {
        return requestId;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<MenuResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
