/*
 * Builds a two-column grid of buttons from the configured item ids and rebuilds it from scratch on
 * each refresh. onCreateView creates the grid first and then fills it; a refresh before that does
 * nothing. Every tap goes to the activity's showSidebar with the button, and the button carries
 * its item id.
 */
package com.solbetor.finder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.models.map.sidebar.SidebarItem;
import com.solbetor.finder.models.map.sidebar.SidebarItems;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.ViewFactory;

import java.util.List;

/**
 * Home layout type 1: a grid with one button per configured More item, then one for the More
 * screen, each with the icon and title of its sidebar item. A button's view id is its item id,
 * which a tap runs as a sidebar entry.
 */
public class HomeGridFragment extends HomeFragment {
    private static final int COLUMNS = 2;

    private GridLayout grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        refreshContent();
        return grid;
    }

    @Override
    public void refreshContent() {
        // Before onCreateView there is no grid to fill.
        if (grid == null) {
            return;
        }
        // Clearing first keeps repeated refreshes from stacking duplicate buttons.
        grid.removeAllViews();
        final StandardActivity activity = (StandardActivity) getActivity();
        String messageCount = GBApplication.getInstance().getFlowManager().getMessageCountLabel();
        // This list is changed below, so the ids shown are the configured ones minus 9, with 11
        // added at the end.
        List<Integer> actionIds = GBApplication.getInstance().getConfig().getMoreItemIds();
        // The web views (9) are listed on the More screen, which the last button opens.
        actionIds.remove(Integer.valueOf(9));
        // remove(Integer.valueOf(9)) removes the value 9, not index 9, and only its first
        // occurrence. Example: [3, 9, 17] becomes [3, 17, 11], so the More button is always last.
        actionIds.add(11);
        for (Integer actionId : actionIds) {
            SidebarItem item = SidebarItems.getSidebarItem(actionId, GBApplication.getInstance().getConfig());
            // Ids without a sidebar item get no button.
            if (item == null) {
                continue;
            }
            Button button = new Button(activity);
            // The configuration's string for the title, else the title itself
            String label = ViewFactory.getFormattedString(item.getTitle());
            // 17 is the messages entry, which shows the unopened count.
            if (actionId == 17 && messageCount.length() > 0) {
                // Example: a title of Messages with a count of 3 gives "Messages (3)". An empty
                // count leaves the title as it is.
                label = label + " (" + messageCount + ")";
            }
            button.setText(label);
            button.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconResId(), 0, 0);
            // The view id is the item id, so the shared listener needs no per-button state.
            button.setId(actionId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showSidebar(view);
                }
            });
            grid.addView(button);
        }
    }

    @Override
    public String getTitle() {
        return "Home Grid";
    }
}
