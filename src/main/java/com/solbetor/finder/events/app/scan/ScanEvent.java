/*
 * An immutable event carrying one flag, set at construction and read through isSuccess.
 */
package com.solbetor.finder.events.app.scan;

/**
 * Posted when a scan result dialog is dismissed. isSuccess tells the scanner whether to scan
 * again.
 */
public class ScanEvent {
    private final boolean success;

    public ScanEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
