/*
 * Both constructors switch to indeterminate mode so the spinning drawable is shown. setColor tints
 * that drawable.
 */
package com.solbetor.finder.ui.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning progress bar drawn in one colour.
 */
public class ColoredProgressBar extends ProgressBar {

    public ColoredProgressBar(final Context context) {
        super(context);
        setIndeterminate(true);
    }

    public ColoredProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void setColor(final int color) {
        final Drawable drawable = getIndeterminateDrawable();
        if (drawable != null) {
            // mutate keeps the tint off other bars that share the drawable's state. SRC_IN keeps
            // the drawable's alpha and replaces its colour.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
