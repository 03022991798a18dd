/*
 * Gathers login and layout data for a games initialization request from the app config, the
 * credential store, preferences and the screen. Everything is read once in the constructor and
 * stored through the setters, so an instance is complete as soon as it is built. The public login
 * fields can still be read or overwritten directly afterwards.
 */
package com.solbetor.finder.entities.queries.requests;

import android.app.Activity;
import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.ViewFactory;

public class GamesInitRequest extends BaseRequest {

    private static final long serialVersionUID = 8191654910582521099L;
    public int loginType;
    public int gameUserId;
    public String loginName;
    public String loginPassword;
    public String loginPassword2;
    private int carouselImageWidth;
    private int callToActionImageWidth;

    /**
     * The context must be an Activity, because the carousel width is measured through a cast to
     * Activity and any other Context throws ClassCastException. With no stored game user id the
     * "-1" default gives -1, and a stored value that is not a decimal integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public GamesInitRequest(Context context) {
        Preferences preferences = new Preferences(context);
        setLoginType(GBApplication.getInstance().getConfig().getGamesLoginType());
        setGameUserId(Integer.parseInt(CredentialStore.getGameUserId(context, "-1")));
        setLoginName(CredentialStore.getLoginName(context, ""));
        setLoginPassword(CredentialStore.getLoginPassword(context, ""));
        // The second password is read from Preferences, not from the credential store like the
        // other credentials.
        setLoginPassword2(preferences.getLoginPassword2());
        setCarouselImageWidth(ScreenUtils.getCarouselImageWidth((Activity) context));
        // The call-to-action width is a fixed 45 dp, converted to pixels for the current display.
        setCallToActionImageWidth(ViewFactory.dpToPixels(45.0));
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setGameUserId(int gameUserId) {
        this.gameUserId = gameUserId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public void setLoginPassword2(String loginPassword2) {
        this.loginPassword2 = loginPassword2;
    }

    public int getCarouselImageWidth() {
        return carouselImageWidth;
    }

    public void setCarouselImageWidth(int carouselImageWidth) {
        this.carouselImageWidth = carouselImageWidth;
    }

    public int getCallToActionImageWidth() {
        return callToActionImageWidth;
    }

    public void setCallToActionImageWidth(int callToActionImageWidth) {
        this.callToActionImageWidth = callToActionImageWidth;
    }
}
