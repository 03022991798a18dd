/*
 * Wraps intents for the map and QR scanner screens in immutable PendingIntents owned by one
 * StandardActivity. Each public method fills in an Intent and passes it to create with its own
 * request code. Several methods open the same map screen, so their distinct codes are what keep
 * their PendingIntents apart rather than one replacing another.
 */
package com.solbetor.finder;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.barcode.QRScannerScreen;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.google.common.base.Optional;

/**
 * Builds the pending intents ScreenActionHandler keeps while a permission prompt is open, so the
 * screen can be opened once the answer comes.
 */
public class IntentFactory {
    /**
     * The context for every Intent and PendingIntent built here.
     */
    private final StandardActivity activity;

    public IntentFactory(StandardActivity activity) {
        this.activity = activity;
    }

    /**
     * The station map around the device.
     */
    public PendingIntent createDefault() {
        return create(new Intent(activity, DynamicMapScreen.class), 1);
    }

    /**
     * The station map centred on the location; a null location gives the default map.
     */
    public PendingIntent createForLocation(Location location, float radius) {
        Intent intent = new Intent(activity, DynamicMapScreen.class);
        if (location != null) {
            // Coordinates are stored as strings, not doubles, so the receiving screen must read
            // them with getStringExtra.
            intent.putExtra("center_latitude", String.valueOf(location.getLatitude()));
            intent.putExtra("center_longitude", String.valueOf(location.getLongitude()));
            intent.putExtra("zoom", 13);
        }
        return create(intent, 26);
    }

    public PendingIntent createForRadius(float radius) {
        return create(new Intent(activity, DynamicMapScreen.class), 8);
    }

    public PendingIntent createForScanner(Optional<String> caller) {
        Intent intent = new Intent(activity, QRScannerScreen.class);
        if (caller.isPresent()) {
            intent.putExtra("CALLER_ACTIVITY", caller.get());
        }
        return create(intent, 19);
    }

    public PendingIntent createMapIntent() {
        return create(new Intent(activity, DynamicMapScreen.class), 27);
    }

    /**
     * FLAG_UPDATE_CURRENT makes a later call with the same code and target reuse the existing
     * PendingIntent but replace its extras, so the latest location or caller wins. FLAG_IMMUTABLE
     * stops whoever fires it from changing them.
     */
    private PendingIntent create(Intent intent, int requestCode) {
        return PendingIntent.getActivity(activity, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
