/*
 * Abstract home-screen content. Subclasses build their views in refreshContent. This class routes
 * clicks to the activity's action handler and rebuilds the content when the message count changes
 * or the refresh menu item is chosen.
 */
package com.solbetor.finder.fragments;

import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.MickeyMart.finder.R;
import com.solbetor.finder.screens.StandardActivity;

/**
 * Content of the home screen, added by MainScreen. Clicks go through the screen's
 * ScreenActionHandler.
 */
public abstract class HomeFragment extends Fragment {

    /**
     * Rebuilds the content from the current configuration and session.
     */
    public abstract void refreshContent();

    /**
     * The name the home screen is tracked under.
     */
    public abstract String getTitle();

    /**
     * Returns true when the click was handled.
     */
    public boolean handleViewClick(View view) {
        // The cast requires the host to be a StandardActivity. While the fragment is detached,
        // getActivity is null and this throws.
        return ((StandardActivity) getActivity()).getActionHandler().onViewClicked(view);
    }

    /**
     * The message count shown on the home screen has changed.
     */
    public void onMessageCountChanged() {
        // Skips the rebuild while detached, when there is no activity to build views with.
        if (isAdded()) {
            refreshContent();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is consumed here; other items go to the base class.
        if (item.getItemId() == R.id.menu_refresh) {
            refreshContent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
