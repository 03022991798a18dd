/*
 * Plain holder for the single congo_profile row: the id starts at -1 until setId assigns a row id,
 * and autoEmail starts false for a new profile.
 */
package com.norsarel.conveniencego.core.model.profile;

/**
 * The user's profile, one row of congo_profile: the receipt email and whether receipts are sent
 * to it automatically.
 */
public class CustomerProfile {

    private long id = -1;
    private String email;
    private boolean autoEmail;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isAutoEmail() {
        return autoEmail;
    }

    public void setAutoEmail(boolean autoEmail) {
        this.autoEmail = autoEmail;
    }
}
