/*
 * Asks the package manager whether the device reports any camera, whether front, back or external,
 * through FEATURE_CAMERA_ANY.
 */
package com.norsarel.conveniencego.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the device has a camera to scan barcodes with.
 */
public class CameraChecker {

    private final Context context;

    public CameraChecker(Context context) {
        this.context = context;
    }

    public boolean hasCamera() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
