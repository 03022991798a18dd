package com.google.android.gms.vision;

/**
 * Stand-in for Mobile Vision's Tracker (play-services-vision): follows one item from frame to
 * frame. Every hook does nothing unless overridden.
 */
public class Tracker<T> {

    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
