package com.solbetor.finder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.ViewFactory;

import java.util.List;

/**
 * Home layout type 1: a grid with one button per configured action id. A button's view id is its
 * action id, so a tap runs that action.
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
        if (grid == null) {
            return;
        }
        grid.removeAllViews();
        StandardActivity activity = (StandardActivity) getActivity();
        String messageCount = GBApplication.getInstance().getFlowManager().getMessageCountLabel();
        List<Integer> actionIds = GBApplication.getInstance().getConfig().getMoreItemIds();
        for (Integer actionId : actionIds) {
            Button button = new Button(activity);
            String label = ViewFactory.getFormattedString("More.Label." + actionId);
            // 17 is the messages entry, which shows the unopened count.
            if (actionId == 17 && messageCount.length() > 0) {
                label = label + " (" + messageCount + ")";
            }
            button.setText(label);
            button.setId(actionId);
            button.setOnClickListener(activity);
            grid.addView(button);
        }
    }

    @Override
    public String getTitle() {
        return "Home Grid";
    }
}
