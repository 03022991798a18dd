/*
 * Route-search text field. setLocationEnabled rebuilds its suggestion list from scratch, holding
 * either the configured current-location text or nothing.
 */
package com.solbetor.finder.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.solbetor.finder.application.GBApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A place field of the route search. With location enabled it suggests the current location.
 */
public class WaypointField extends AutoCompleteTextView {

    private int autoCompleteType;

    private Activity holder;

    public WaypointField(final boolean locationEnabled, final Context context) {
        super(context);
        // Threshold 1 shows suggestions after a single typed character, so typing the first letter
        // of the current-location text lists it.
        setThreshold(1);
        // Goes through the same path as later toggles, so an adapter is always in place after
        // construction.
        setLocationEnabled(locationEnabled);
    }

    /**
     * The kind of suggestions the field offers; route search uses 2 for places.
     */
    public void setAutoCompleteType(final int autoCompleteType) {
        this.autoCompleteType = autoCompleteType;
    }

    /**
     * The screen that holds the field.
     */
    public void setHolder(final Activity holder) {
        this.holder = holder;
    }

    /**
     * Offers the configured current-location text as a suggestion, or no suggestion.
     */
    public void setLocationEnabled(final boolean enabled) {
        final List<String> suggestions = new ArrayList<String>();
        if (enabled) {
            suggestions.add(GBApplication.getInstance().getConfig().getCurrentLocation());
        }
        // Each call replaces the adapter with a new one, so switching location off leaves an empty
        // list.
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, suggestions));
    }
}
