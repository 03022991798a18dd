package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android): one service started with Fabric.with.
 */
public abstract class Kit {

    /** Called once, by Fabric.with. */
    protected void onStart(Context context) {
    }
}
