package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for MobileAppTracker (com.mobileapptracker, the TUNE attribution SDK). There is no
 * attribution server: the sessions it measures go to the device log under the tag "MobileAppTracker".
 */
public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private static MobileAppTracker instance;

    private final String advertiserId;
    private boolean existingUser;
    private String referralSource;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * Context and conversion key go unused here; the TUNE SDK needs them to send measurements to
     * its server.
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) {
            instance = new MobileAppTracker(advertiserId);
        }
        return instance;
    }

    public void setExistingUser(boolean existing) {
        existingUser = existing;
    }

    /**
     * Takes the package of the app that started the activity, if any, as the referral source.
     */
    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
    }

    public void measureSession() {
        Log.i(TAG, "Session: advertiser " + advertiserId + ", existing user " + existingUser
                + ", referral source " + referralSource);
    }
}
