package com.solbetor.finder.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solbetor.finder.GcmNotificationIntentService;
import com.solbetor.finder.Preferences;

/**
 * startWakefulService holds a wake lock that the receiving service is expected to release once it
 * is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Messages are only handled when the preference allows it.
        Preferences preferences = new Preferences(context);
        // With notifications turned off the message is dropped: no service starts and no result
        // code is set.
        if (!preferences.isNotificationsAccepted()) {
            return;
        }

        // Explicitly specify that GcmNotificationIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmNotificationIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
