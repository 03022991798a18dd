/*
 * Extends SlidesHomeRequest, so the start-up call also carries the slide, screen and cache-version
 * fields, and adds device, app-version, loyalty and configuration details. Every field is
 * write-only.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

import java.util.List;

/**
 * The start-up request: registers the device and asks for its configuration.
 */
public class InitRequest extends SlidesHomeRequest {

    /**
     * The date of birth is a string and is passed on unparsed.
     */
    private String dateOfBirthString;
    private String loyaltyCardNumber;
    private String model;
    /**
     * The app version and release number are separate integers, and both stay 0 until set.
     */
    private int openStoreMobileAppVersion;
    private int openStoreMobileAppReleaseNumber;
    /**
     * The configuration number and the include flag default to 0 and false; the flag goes out only
     * as the caller sets it.
     */
    private int configurationNumber;
    private boolean includeConfigurations;
    /**
     * Favourite station ids, held by reference; null unless set.
     */
    private List<Integer> favoritesList;
    /**
     * The device token, stored unchanged and null until set.
     */
    private String deviceToken;
    private String softwareVersion;

    public InitRequest(Context context) {
        super(context);
    }

    public void setDateOfBirthString(String dateOfBirthString) {
        this.dateOfBirthString = dateOfBirthString;
    }

    public void setLoyaltyCardNumber(String loyaltyCardNumber) {
        this.loyaltyCardNumber = loyaltyCardNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOpenStoreMobileAppVersion(int openStoreMobileAppVersion) {
        this.openStoreMobileAppVersion = openStoreMobileAppVersion;
    }

    public void setOpenStoreMobileAppReleaseNumber(int openStoreMobileAppReleaseNumber) {
        this.openStoreMobileAppReleaseNumber = openStoreMobileAppReleaseNumber;
    }

    public void setConfigurationNumber(int configurationNumber) {
        this.configurationNumber = configurationNumber;
    }

    public void setIncludeConfigurations(boolean includeConfigurations) {
        this.includeConfigurations = includeConfigurations;
    }

    public void setFavoritesList(List<Integer> favoritesList) {
        this.favoritesList = favoritesList;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
