/*
 * Clears one company's cached data. It keeps the context it was made with, and on every clear it
 * gets the DeviceInfo instance for that context and clears that company there.
 */
package com.norsarel.conveniencego.util;

import android.content.Context;

/**
 * The QR tags and stores the device has cached (see DeviceInfo), cleared by a RESET or CLEAR code.
 */
public class TagStore {

    private final Context context;

    public TagStore(Context context) {
        this.context = context;
    }

    /**
     * Forgets the company's stores, every scanned tag and the PIN pad settings of both, so the next
     * scan looks the site up again.
     */
    public void clear(String companyCode) {
        DeviceInfo.getInstance(context).clear(companyCode);
    }
}
