package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android). There is no crash reporting server:
 * logged exceptions, log lines and keys go to the device log under the tag "Crashlytics".
 * Until the kit is started with Fabric.with, the static calls are ignored, as Crashlytics does.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile boolean started;

    @Override
    protected void onStart(Context context) {
        started = true;
    }

    public static void logException(Throwable throwable) {
        if (started) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    public static void log(String msg) {
        if (started) {
            Log.i(TAG, msg);
        }
    }

    public static void setString(String key, String value) {
        if (started) {
            Log.i(TAG, key + " = " + value);
        }
    }
}
