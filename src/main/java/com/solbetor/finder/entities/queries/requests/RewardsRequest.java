/*
 * Reads the account number and both passwords from Preferences in its constructor, so later
 * changes to the settings do not reach a request that is already built.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.helpers.PasswordHelper;

/**
 * Loyalty request carrying the stored account credentials, read when it is built.
 */
public class RewardsRequest extends BaseRequest {

    private String accountNumber;
    private String password;
    private String password2;

    /**
     * The password is sent hashed in upper case when the rewards configuration asks for hashing.
     */
    public RewardsRequest(Context context) {
        Preferences settings = new Preferences(context);
        accountNumber = settings.getAccountNumber();
        password = settings.getPassword();
        // Only the first password goes through the hashing check; password2 is kept as stored.
        if (PasswordHelper.needsHashing(password)) {
            password = PasswordHelper.toHashedUpperCase(password);
        }
        password2 = settings.getPassword2();
    }
}
