/*
 * A single no-argument callback; each listener decides what retrying does.
 */
package com.solbetor.finder.listeners;

/**
 * Told when the user asks a search or map view to try again.
 */
public interface MapEventListener {
    public void onRetry();
}
