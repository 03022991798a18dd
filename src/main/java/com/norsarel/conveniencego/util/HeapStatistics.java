/*
 * Reads heap use and heap limit from the Java runtime, and the app's memory class from
 * ActivityManager, once at construction. It then formats these values as text.
 */
package com.norsarel.conveniencego.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * A snapshot of the process heap.
 */
public class HeapStatistics {

    private final long used;
    private final long max;
    private final int memoryClass;

    public HeapStatistics(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the total allocated minus the free part. getSummary divides by 1024 and
        // truncates, e.g. 5243000 bytes shows as 5120 KB.
        used = runtime.totalMemory() - runtime.freeMemory();
        max = runtime.maxMemory();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory class is 0 when no ActivityManager is returned.
        memoryClass = (am != null) ? am.getMemoryClass() : 0;
    }

    /**
     * E.g. " heap used 5120 KB of 262144 KB, memory class 256 MB".
     */
    public String getSummary() {
        return " heap used " + (used / 1024) + " KB of " + (max / 1024) + " KB, memory class " + memoryClass + " MB";
    }
}
