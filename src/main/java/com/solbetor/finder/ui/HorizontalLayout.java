/*
 * Adds two things to the styled linear layout: a background-image setter, and a switch that stops
 * pressed and selected state from reaching child views. The switch is read on every dispatch, so a
 * change takes effect at the next press or selection.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledViewStyler;

import android.content.Context;

import com.solbetor.finder.helpers.ImageSpec;

/**
 * The styled LinearLayout the screens build with. It starts horizontal; ViewFactory.createLayout
 * sets the orientation asked for.
 */
public class HorizontalLayout extends StyledLinearLayout {

    /**
     * True by default, which keeps LinearLayout's usual behaviour of passing the state on to the
     * children.
     */
    private boolean propagateState = true;

    public HorizontalLayout(final String styleId, final int styleIndex, final Context context) {
        super(styleId, styleIndex, context);
    }

    /**
     * Sets the image as the background, tinted with the colours of the button style stored under
     * the style key, or the default image when there is no such style.
     */
    public void setBackgroundImage(final int image, final int defaultImage, final Context context, final String styleKey) {
        // The single image is wrapped in an array for ImageSpec; the default image and style key
        // are passed through for the styler to choose between.
        StyledViewStyler.applyStyleSpec(this, new ImageSpec(new int[]{image}, defaultImage, styleKey));
    }

    /**
     * With false, the layout's pressed and selected states are no longer passed on to its
     * children.
     */
    public void setPropagateState(final boolean propagateState) {
        this.propagateState = propagateState;
    }

    @Override
    protected void dispatchSetPressed(final boolean pressed) {
        // When false, only this layout shows as pressed, so child buttons keep their own look
        // while the row is tapped.
        if (propagateState) {
            super.dispatchSetPressed(pressed);
        }
    }

    @Override
    public void dispatchSetSelected(final boolean selected) {
        if (propagateState) {
            super.dispatchSetSelected(selected);
        }
    }
}
