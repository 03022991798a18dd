/*
 * Pairs a width and a height and copies them onto a view's layout params when the size is not
 * empty.
 */
package com.solbetor.finder.models;

import android.view.ViewGroup;

public class LayoutSize {

    public int width;
    public int height;

    public LayoutSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A size is empty only when both sides are below 1. So 0 by 100 is not empty, and applying it
     * sets the width to 0.
     */
    public boolean isEmpty() {
        return width < 1 && height < 1;
    }

    @Override
    public String toString() {
        return "Width: " + width + ", Height: " + height;
    }

    /**
     * Does nothing for an empty size or for null params. It only changes the params' fields, so
     * the view must still have the params set or a new layout requested before the change takes
     * effect.
     */
    public void applyTo(ViewGroup.LayoutParams layoutParams) {
        if (!isEmpty() && layoutParams != null) {
            layoutParams.width = this.width;
            layoutParams.height = this.height;
        }
    }
}
