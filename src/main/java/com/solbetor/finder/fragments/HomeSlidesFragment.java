package com.solbetor.finder.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StandardActivity;

/**
 * Home layout type 2: the slide view, showing the home image preloaded at start-up. A tap opens
 * the nearby stations (action 8).
 */
public class HomeSlidesFragment extends HomeFragment {
    private ImageView slideView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slideView = new ImageView(getActivity());
        slideView.setId(R.id.slide_view_id);
        slideView.setAdjustViewBounds(true);
        slideView.setOnClickListener((StandardActivity) getActivity());
        refreshContent();
        return slideView;
    }

    @Override
    public void refreshContent() {
        if (slideView != null) {
            slideView.setImageBitmap(GBApplication.getInstance().getNetworkState()
                    .loadBitmap(R.drawable.background_image_home, getActivity()));
        }
    }

    @Override
    public boolean handleViewClick(View view) {
        return ((StandardActivity) getActivity()).getViewHelper().onActionClicked(8, view);
    }

    @Override
    public String getTitle() {
        return "Home Slides";
    }
}
