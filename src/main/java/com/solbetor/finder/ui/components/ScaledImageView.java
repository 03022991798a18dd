/*
 * The constructor passes the style id to StyledImageView with -1 as its second argument; all the
 * drawing comes from that superclass.
 */
package com.solbetor.finder.ui.components;

import StyledViewObjects.StyledImageView;

import android.app.Activity;

/**
 * The styled image of a WebImageView. It scales its drawable as the scale type set on it says.
 */
public class ScaledImageView extends StyledImageView {

    public ScaledImageView(final String styleId, final Activity activity) {
        super(styleId, -1, activity);
    }
}
