/*
 * A single no-argument callback; being called is the only signal of the refusal.
 */
package com.solbetor.finder.interfaces;

/**
 * Told by StandardActivity when the camera permission was refused, so the caller can go on
 * without the camera.
 */
public interface PermissionCallback {
    public void onPermissionDenied();
}
