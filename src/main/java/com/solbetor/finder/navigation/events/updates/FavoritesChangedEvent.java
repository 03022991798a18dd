/*
 * Carries only the Context given to its constructor, fixed for the event's life.
 */
package com.solbetor.finder.navigation.events.updates;

import android.content.Context;

/**
 * Posted when the favourite stations have changed.
 */
public class FavoritesChangedEvent {
    private final Context context;

    public FavoritesChangedEvent(Context context) {
        this.context = context;
    }
}
