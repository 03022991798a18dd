/*
 * Three callbacks split row taps: action rows pass an int id, web view rows a description, the
 * refresh row nothing.
 */
package com.solbetor.finder.listeners;

import com.solbetor.finder.entities.unsorted.WebViewDescription;

/**
 * Told when a row of the More list is tapped: an action id, a web view, or the refresh row.
 */
public interface MoreRowListener {
    public void onRowAction(int action);

    public void onWebViewAction(WebViewDescription description);

    public void onDoneAction();
}
