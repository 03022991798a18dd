/*
 * Starts the mobile app tracker with IDs from app settings and records sessions, marking the
 * install as an existing user under a version-threshold rule. The constructor reads the stored
 * existing-user flag once. initTracker then saves the computed flag on its first run and creates
 * the tracker. recordSession does nothing until initTracker has created a tracker.
 */
package com.solbetor.finder.helpers;

import android.app.Activity;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.util.SystemUtils;
import com.mobileapptracker.MobileAppTracker;

public class AppTrackerHelper {

    private AppSettings appConfig;
    private MobileAppTracker tracker;
    private GBApplication application;
    private Activity activity;
    /**
     * Read from preferences in the constructor; when true, shouldSetExistingUser always returns
     * false.
     */
    private boolean existingUser = false;
    private Preferences prefs;

    public AppTrackerHelper(Activity activity){
        this.activity = activity;
        this.application = GBApplication.getInstance();
        this.appConfig = application.getConfig();
        this.prefs = new Preferences(application);
        this.existingUser = prefs.isExistingUser();
    }

    public void initTracker(){
        String advertiserId = appConfig.getTrackerAdvertiserId();
        String conversionKey = appConfig.getTrackerConversionKey();
        saveExistingUserFlag();
        // A value of "0" for either setting disables tracking and leaves tracker null.
        if (!advertiserId.equals("0") && !conversionKey.equals("0")){
            tracker = MobileAppTracker.init(application, advertiserId, conversionKey);
            if (shouldSetExistingUser()){
                tracker.setExistingUser(true);
            }
        }

    }

    public void recordSession(){
        if (tracker != null && activity != null){
            tracker.setReferralSources(activity);
            tracker.measureSession();
        }
    }

    private void saveExistingUserFlag(){
        // Only the first run stores a value; later runs keep it even if the threshold or version
        // changes.
        if (!prefs.isExistingUserSaved()){
            prefs.setExistingUserSaved(shouldSetExistingUser());
        }
    }

    private boolean shouldSetExistingUser(){
        int existingUserVersionCode = appConfig.getExistingUserVersionThreshold();
        // Example: threshold 40 with installed version code 35 gives true, and threshold 0 gives
        // true whatever the version.
        if (!existingUser) {
            if (existingUserVersionCode < 1){
                return true;
            }else if (SystemUtils.getVersionCode(activity) < existingUserVersionCode){
                return true;
            }
        }
        return false;
    }
}
