/*
 * Copies the three numbers out of an AppVersionInfo when it is constructed, so later changes
 * elsewhere cannot affect it, and toString joins them with dots.
 */
package com.solbetor.finder.entities.configuration;

import com.solbetor.finder.config.model.AppVersionInfo;

import java.io.Serializable;

/**
 * The app version sent with every request, in the body and in the app header.
 */
public class OpenStoreVersion implements Serializable {

    private int mobileAppVersion;
    private int configurationNumber;
    private int releaseNumber;

    /**
     * A null version throws NullPointerException at the first getter.
     */
    public OpenStoreVersion(AppVersionInfo version) {
        this.mobileAppVersion = version.getMobileAppVersion();
        this.configurationNumber = version.getConfigurationNumber();
        this.releaseNumber = version.getReleaseNumber();
    }

    /**
     * For example, app version 5, configuration 12 and release 3 give "5.12.3".
     */
    @Override
    public String toString() {
        return mobileAppVersion + "." + configurationNumber + "." + releaseNumber;
    }
}
