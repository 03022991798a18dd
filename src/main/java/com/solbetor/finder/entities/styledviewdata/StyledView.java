/*
 * A base style with a background colour. Its merge is the last step of every subclass merge chain.
 */
package com.solbetor.finder.entities.styledviewdata;

import java.io.Serializable;

/**
 * The style of a view as the configuration gives it. Subclasses add what their kind of view needs.
 */
public class StyledView implements Serializable {

    private StateColor backgroundColor;

    public StateColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(StateColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Merges a newer style onto this one: the newer style is kept, and what it leaves unset is
     * taken from this one. Returns the newer style.
     */
    public StyledView merge(StyledView child) {
        // The child object itself is changed and returned, and a null child throws
        // NullPointerException here. Example: with the parent's colour set and the child's unset,
        // the child takes the parent's; a colour the child already has is kept.
        if (child.backgroundColor == null) {
            child.backgroundColor = backgroundColor;
        }
        return child;
    }
}
