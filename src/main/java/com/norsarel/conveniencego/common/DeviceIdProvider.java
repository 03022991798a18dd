/*
 * Gives a device id that stays the same across calls: the system ANDROID_ID when present,
 * otherwise one random UUID created once and stored in private preferences. It reads
 * AppController's context, so it fails with a NullPointerException if that context is not yet set.
 */
package com.norsarel.conveniencego.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.norsarel.conveniencego.appstate.AppController;

import java.util.UUID;

/**
 * The id this device is known by to the site: Android's ANDROID_ID, read through the context the
 * SDK was registered with. A device without one gets a random id, kept in the SDK's preferences
 * so that it stays the same.
 */
public final class DeviceIdProvider {

    private static final String PREFERENCES = "congo_device";
    private static final String KEY = "deviceId";

    private DeviceIdProvider() {}

    /**
     * Synchronized so that two first calls on a device without ANDROID_ID cannot each make and
     * store a different UUID.
     */
    public static synchronized String getDeviceId() {
        Context context = AppController.getInstance().getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only null takes the fallback; any other value from the system, even an empty one, is
        // returned as it is.
        if (id == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            id = preferences.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // The preferences object is updated in memory at once and written to disk in the
                // background, so a later call in the same process already finds the id.
                preferences.edit().putString(KEY, id).apply();
            }
        }
        return id;
    }
}
