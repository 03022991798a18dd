/*
 * Reacts to every broadcast it receives by asking ActivityNavigator to start the beacons detector;
 * the intent's contents are ignored.
 */
package com.solbetor.finder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbetor.finder.ActivityNavigator;

public class BeaconsDetectorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityNavigator.startBeaconsDetector(context);
    }
}
