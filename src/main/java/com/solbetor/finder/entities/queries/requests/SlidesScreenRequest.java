/*
 * Adds a screen id and the account credentials to the home-slides fields.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

/**
 * The slides of one screen, with the account credentials the screen may need.
 */
public class SlidesScreenRequest extends SlidesHomeRequest {

    private int screenId;
    /**
     * Unlike RewardsRequest, nothing here reads the credentials or hashes the password; they are
     * sent exactly as the caller sets them.
     */
    private String accountNumber;
    private String password;
    private String password2;

    public SlidesScreenRequest(Context context) {
        super(context);
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }
}
