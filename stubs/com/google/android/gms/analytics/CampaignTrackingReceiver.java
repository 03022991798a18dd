package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics): hands the
 * "referrer" of an INSTALL_REFERRER broadcast to CampaignTrackingService.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
            return;
        }
        Intent service = new Intent(context, CampaignTrackingService.class);
        service.putExtra("referrer", referrer);
        context.startService(service);
    }
}
