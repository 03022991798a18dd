package com.google.android.gms.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Google Analytics' CampaignTrackingService (play-services-analytics): records the
 * install campaign (the referrer) in the log, as there is no analytics server to send it to.
 */
public class CampaignTrackingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i(GoogleAnalytics.TAG, "Campaign: " + intent.getStringExtra("referrer"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
