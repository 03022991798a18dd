/*
 * Immutable holder of three ints, set once in the constructor and only read through getters.
 * OpenStoreVersion copies them into its own fields and joins them with dots.
 */
package com.solbetor.finder.config.model;

/**
 * The app's version as the server knows it: app version, configuration number and release number.
 */
public class AppVersionInfo {

    private int mobileAppVersion;
    private int configurationNumber;
    private int releaseNumber;

    public AppVersionInfo(int mobileAppVersion, int configurationNumber, int releaseNumber) {
        this.mobileAppVersion = mobileAppVersion;
        this.configurationNumber = configurationNumber;
        this.releaseNumber = releaseNumber;
    }

    public int getMobileAppVersion() {
        return mobileAppVersion;
    }

    public int getConfigurationNumber() {
        return configurationNumber;
    }

    public int getReleaseNumber() {
        return releaseNumber;
    }
}
