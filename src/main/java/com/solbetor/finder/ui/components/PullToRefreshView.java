/*
 * setSwipeToRefreshEnabled only sets the view's enabled state, and a disabled SwipeRefreshLayout
 * does not react to the pull.
 */
package com.solbetor.finder.ui.components;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull gesture can be switched off, for example while list rows are
 * being selected.
 */
public class PullToRefreshView extends SwipeRefreshLayout {

    public PullToRefreshView(final Context context) {
        super(context);
    }

    public void setSwipeToRefreshEnabled(final boolean enabled) {
        setEnabled(enabled);
    }
}
