/*
 * Forwards each install broadcast to two trackers in turn, the com.mobileapptracker Tracker and
 * Google Analytics' CampaignTrackingReceiver. Each is created fresh for each broadcast and given
 * the same context and intent.
 */
package com.solbetor.finder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mobileapptracker.Tracker;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Tracker runs first, so an exception thrown there would keep the Analytics receiver
        // from seeing the broadcast.
        trackMobileAppTrackerInstall(context, intent);
        trackAnalyticsInstall(context, intent);
    }

    private void trackMobileAppTrackerInstall(Context context, Intent intent) {
        Tracker tracker = new com.mobileapptracker.Tracker();
        tracker.onReceive(context, intent);
    }

    private void trackAnalyticsInstall(Context context, Intent intent) {
        CampaignTrackingReceiver googleAnalytics = new CampaignTrackingReceiver();
        googleAnalytics.onReceive(context, intent);
    }
}
