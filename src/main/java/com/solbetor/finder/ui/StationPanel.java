/*
 * Keeps the parts of a station header and builds the header when show is called. The header is a
 * centred layout in the station's brand style with name and address lines, followed by whatever
 * call button has been set. The button can be set before or after show: setCallStationButton adds
 * it at once only when the layout already exists, and otherwise show adds it.
 */
package com.solbetor.finder.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.ViewFactory;

/**
 * The station a form is about: its name and address, and an optional call button below them.
 */
public class StationPanel {

    private final StandardActivity activity;

    private final LinearLayout parent;

    private final StationDetailsPayload station;

    private final View.OnClickListener listener;

    private HorizontalLayout layout;

    private StandardButton callStationButton;

    public StationPanel(final StandardActivity activity, final LinearLayout parent, final StationDetailsPayload station, final View.OnClickListener listener) {
        this.activity = activity;
        this.parent = parent;
        this.station = station;
        this.listener = listener;
    }

    /**
     * Adds the panel to the parent. A tap on the panel goes to the listener. Without a station (a
     * form about a department) the panel holds only the call button.
     */
    public void show() {
        // The brand id serves as the style index for every view in the panel; -1 is used when
        // there is no station.
        int brandId = station != null ? station.getBrandId() : -1;
        layout = ViewFactory.createLayout(false, "StationPanel", brandId, parent,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                Gravity.CENTER_HORIZONTAL, activity);
        if (station != null) {
            ViewFactory.createTextView(station.getName(), ".Name", brandId, layout, activity);
            ViewFactory.createTextView(station.getAddress(), ".Address", brandId, layout, activity);
        }
        // The whole panel is the click target, with or without a station.
        layout.setOnClickListener(listener);
        // Adds a button that was set before show; it goes last, below the name and address.
        if (callStationButton != null) {
            layout.addView(callStationButton);
        }
    }

    public StandardButton getCallStationButton() {
        return callStationButton;
    }

    /**
     * Puts the button at the bottom of the panel, in place of any earlier one.
     */
    public void setCallStationButton(final StandardButton button) {
        // The previous button is removed only when it was already added to a layout.
        if (layout != null && callStationButton != null) {
            layout.removeView(callStationButton);
        }
        callStationButton = button;
        // Before show there is no layout, so the button is only stored for show to add.
        if (layout != null) {
            layout.addView(button);
        }
    }
}
