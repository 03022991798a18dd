/*
 * Read-only password settings; hasPassword defaults to false and hashType to 0 when the
 * configuration leaves them out.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

/**
 * Loyalty settings: whether accounts have a password, and how it is hashed (2 is hashed).
 */
public class ExternalRewardsObject implements Serializable {

    private boolean hasPassword;
    private int hashType;

    public int getHashType() {
        return hashType;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }
}
