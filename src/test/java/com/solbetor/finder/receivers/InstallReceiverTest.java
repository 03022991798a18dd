/*
 * Sends the install-referrer broadcast with a referrer extra to the Robolectric application and
 * lets it be handled. It then checks both places the referrer must reach: the attribution side, by
 * scanning the "MobileAppTracker" log tag for the referrer text, and analytics, by taking the next
 * started service and checking its class and its referrer extra.
 */
package com.solbetor.finder.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingService;
import com.solbetor.finder.screens.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The install referrer broadcast reaches both the attribution tracker and analytics' campaign
 * tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    @Test
    public void theReferrerGoesToAttributionAndAnalytics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=flyer"));
        // Gives the broadcast and the work it starts 300 ms to run before the log and the started
        // services are read.
        StartTest.idle(300);

        boolean attributed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileAppTracker")) {
            // The OR makes any single log line on this tag that contains the referrer enough; an
            // empty log leaves attributed false and the test fails.
            attributed |= item.msg.contains("utm_source=flyer");
        }
        assertTrue(attributed);
        // getNextStartedService takes the head of the started-service queue, so the campaign
        // service must be the first service started after the broadcast.
        Intent campaign = shadowOf(app).getNextStartedService();
        assertEquals(CampaignTrackingService.class.getName(), campaign.getComponent().getClassName());
        assertEquals("utm_source=flyer", campaign.getStringExtra("referrer"));
    }
}
