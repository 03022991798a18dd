/*
 * Builds the request for one slide screen, identified by the screen id given at construction, and
 * decodes the reply as SlidesScreenResponse. Each build reads the game user id, the cache
 * versions, the account number and both passwords from preferences. It takes the screen width,
 * height and display type from the context. A query built later therefore reflects the settings
 * current at that time.
 */
package com.solbetor.finder.slides;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SlidesScreenRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.SlidesScreenResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.startup.ConfigCacheWriter;
import com.solbetor.finder.util.HashUtils;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.StringUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SlidesScreenQuery extends BaseQuery {

    private final Preferences settings;

    private ConfigCacheWriter appConfigCache;
    /**
     * Holds -1 only until the constructor assigns the caller's id.
     */
    private int screenId = -1;

    @Override
    protected BaseRequest createRequest() {
        return buildRequest();
    }

    public SlidesScreenQuery(Context context, ResponseListener listener, int screenId) {
        super(context, listener);
        this.screenId = screenId;
        settings = new Preferences(context);
        appConfigCache = new ConfigCacheWriter();
    }

    protected SlidesScreenRequest buildRequest() {
        SlidesScreenRequest request = new SlidesScreenRequest(context);
        populateScreenRequest(request);
        return request;
    }

    private void populateScreenRequest(SlidesScreenRequest request){
        // A missing id becomes 0, and a stored id that is not numeric makes parseInt throw
        // NumberFormatException.
        request.setGameUserId(Integer.parseInt(settings.getGameUserId("0")));
        request.setAppConfigCacheVersions(appConfigCache.getCacheVersions());
        request.setSlideStyleCacheVersions(settings.getSlideStyleCacheVersions());
        request.setScreenId(screenId);
        request.setAccountNumber(settings.getAccountNumber());
        // The primary password may be hashed depending on login type, while password2 is sent as
        // stored.
        request.setPassword(getRequestPassword());
        request.setPassword2(settings.getPassword2());
        request.setWidth(ScreenUtils.getScreenWidth(context));
        request.setHeight(ScreenUtils.getScreenHeight(context));
        request.setDisplayType(ScreenUtils.getDisplayType(context));
    }

    // For login type 2 a non-empty password is sent as an upper-case hash
    private String getRequestPassword() {
        String pass = settings.getPassword();
        // Any other login type, or an empty password, sends the stored value unchanged. For
        // example, login type 1 with a stored password passes it through as is.
        if (settings.getLoginType() == 2 && !StringUtils.isEmpty(pass)) {
            pass = HashUtils.hash(pass);
            pass = pass.toUpperCase();
        }

        return pass;
    }

    @Override
    protected String getEndpoint(Context context) {
        return "/Services/MobileApp/Slides/Screen";
    }

    @Override
    protected int getOperationId() {
        return 44440021;
    }

    @Override
    protected Type getResponseType() {
        return new TypeToken<SlidesScreenResponse>() { }.getType();
    }

    @Override
    protected String getQueryName() {
        return getClass().getSimpleName();
    }
}
