/*
 * Sends screen views and events to up to two Google Analytics trackers, built from the app
 * settings when the application starts. The constructor reads both enable flags and sample rates
 * from AppSettings. When neither sample rate is above zero, it turns off local dispatch and both
 * flags, and creates no tracker, so the null checks skip every later send. Otherwise it builds
 * each tracker whose flag is on and whose profile id is not blank. Screen views go straight to
 * both trackers, while events pass through sendHit, which also needs the tracker's flag and stamps
 * the last screen name on the hit.
 */
package com.solbetor.finder.application;

import android.view.View;

import com.MickeyMart.finder.R;
import com.solbetor.finder.util.StringUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsTracker {
    private String screenName = "";
    private Tracker primaryTracker;
    private Tracker secondaryTracker;
    private GoogleAnalytics analyticsInstance;
    /**
     * These flags are static, so each new instance overwrites them for all instances; sendHit
     * reads them per tracker.
     */
    private static boolean primaryTrackingEnabled = true;
    private static boolean secondaryTrackingEnabled = true;
    private AppSettings config;

    public AnalyticsTracker(GBApplication application) {
        analyticsInstance = GoogleAnalytics.getInstance(application);
        config = application.getConfig();
        primaryTrackingEnabled = application.getConfig().isPrimaryAnalyticsEnabled();
        secondaryTrackingEnabled = application.getConfig().isSecondaryAnalyticsEnabled();
        // Sample rates decide here, not the enable flags: with both flags on but both rates at
        // zero, no tracker is built.
        if (isTrackingActive() == false) {
            // A value of -1 stops the library's periodic dispatch; the 10 below sends queued hits
            // every ten seconds.
            analyticsInstance.setLocalDispatchPeriod(-1);
            primaryTrackingEnabled = false;
            secondaryTrackingEnabled = false;
        } else {
            analyticsInstance.setLocalDispatchPeriod(10);
            configureTrackers();
            onSetupComplete();
        }
    }

    private void configureTrackers() {
        configurePrimary(config);
        configureSecondary(config);
    }

    /**
     * Leaves primaryTracker null when the flag is off or the profile id is blank, and a null
     * tracker silences every primary send.
     */
    private void configurePrimary(AppSettings appSettings) {
        if (appSettings.isPrimaryAnalyticsEnabled()) {
            String profileId = appSettings.getAnalyticsInfo().getGoogleAnalyticsProfileId();
            if (StringUtils.isBlank(profileId) == false) {
                primaryTracker = analyticsInstance.newTracker(profileId);
                primaryTracker.enableExceptionReporting(true);
                // The sample rate is a boxed number; doubleValue turns it into the percentage the
                // tracker takes.
                primaryTracker.setSampleRate(appSettings.getPrimarySampleRate().doubleValue());
            }
        }
    }

    private void configureSecondary(AppSettings appSettings) {
        if (appSettings.isSecondaryAnalyticsEnabled()) {
            String profileId = appSettings.getSecondaryProfileId();

            if (StringUtils.isBlank(profileId) == false) {
                secondaryTracker = analyticsInstance.newTracker(profileId);
                secondaryTracker.enableExceptionReporting(true);
                secondaryTracker.setSampleRate(appSettings.getSecondarySampleRate().doubleValue());
            }
        }
    }

    private void onSetupComplete() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Also stores the name so later events carry it. Unlike events, screen views ignore the enable
     * flags and only need a non-null tracker.
     */
    public void trackScreenView(String name) {
        screenName = name;
        sendScreenView(primaryTracker, name);
        sendScreenView(secondaryTracker, name);
    }

    private void sendScreenView(Tracker tracker, String name) {
        if (tracker != null) {
            tracker.setScreenName(name);
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, 0);
    }

    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, 0);
    }

    /**
     * Both shorter overloads land here with value 0; the two-argument one also passes a null
     * label.
     */
    public void trackEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    private void sendEvent(String category, String action, String label, long value) {
        Map<String, String> primaryEvents = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category)
                .setAction(action).setLabel(label).setValue(value).build();
        // The secondary hit carries only category and action, with value 0 and no label.
        Map<String, String> secondaryEvents = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category)
                .setAction(action).setValue(0L).build();
        sendHit(primaryTracker, primaryEvents);
        sendHit(secondaryTracker, secondaryEvents);
    }

    private void sendHit(Tracker tracker, Map<String, String> values) {
        if (tracker != null && isTrackerEnabled(tracker)) {
            // Stamps the hit with the last name given to setScreenName or trackScreenView, so
            // events belong to the current screen; before any name is set this is the empty
            // string.
            tracker.setScreenName(screenName);
            tracker.send(values);
        }
    }

    /**
     * Matches by reference; a tracker that is neither field yields false.
     */
    private boolean isTrackerEnabled(Tracker tracker) {
        if (tracker == primaryTracker) {
            return primaryTrackingEnabled;
        } else if (tracker == secondaryTracker) {
            return secondaryTrackingEnabled;
        }
        return false;
    }

    /**
     * The action comes from the view tag written by setViewAction, and an untagged view or an
     * empty tag sends nothing. The label sent is the view's toString.
     */
    public void trackViewClick(View v, String category) {
        if (isTrackingActive() == false) {
            return;
        }
        String action = (String) v.getTag(R.id.AnalyticsAction);
        if (StringUtils.isEmpty(action) == false) {
            trackEvent(category, action, v.toString());
        }
    }

    public static void setViewAction(View view, String action, String label) {
        if (view != null) {
            // Action and label are joined into one string under the AnalyticsAction key, and
            // trackViewClick later sends that whole string as the event action.
            view.setTag(R.id.AnalyticsAction, action + label);
        }
    }

    /**
     * True when either sample rate is above zero, whatever the enable flags say.
     */
    private boolean isTrackingActive() {
        return config.getPrimarySampleRate() > 0 || config.getSecondarySampleRate() > 0;
    }
}
