package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for MobileAppTracker's Tracker (com.mobileapptracker), the receiver of the install
 * referrer broadcast. The referrer goes to the device log, as there is no attribution server.
 */
public class Tracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logged; TUNE's receiver stores it for install attribution.
        if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.i("MobileAppTracker", "Install referrer: " + intent.getStringExtra("referrer"));
        }
    }
}
