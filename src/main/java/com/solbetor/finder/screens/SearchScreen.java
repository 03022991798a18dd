/*
 * Search panel shown as a dimmed overlay window that lets touches outside it pass through.
 * prepareData configures the window before any content exists, and buildContent fills screenLayout
 * with a SearchPanel and restores any retained query text. A search is submitted from the search
 * button or a trackball press when the text is not empty. Near me opens the nearby screen when a
 * location is known. The screen finishes on stop, on the search key, on retry and after near me,
 * so it closes once the user leaves it.
 */
package com.solbetor.finder.screens;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.MapEventListener;
import com.solbetor.finder.ui.SearchPanel;
import com.solbetor.finder.util.StringUtils;

public class SearchScreen extends StandardActivity implements MapEventListener {
    private SearchPanel searchView;

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means a return to the app never finds this overlay left behind.
        finish();
    }

    @Override
    protected void prepareData(Bundle savedInstanceState) {
        setupWindow();
    }

    @Override
    protected void buildContent(Bundle savedInstanceState) {
        resetToolbarMenu();
        screenLayout.removeAllViews();
        createSearchPanel();
        restoreQuery();
    }

    @Override
    public boolean onSearchRequested() {
        finish();
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Submits on a trackball ACTION_DOWN only when the field has focus, no suggestion popup is
        // open and the text is not empty; otherwise the event is not consumed.
        if (event.getAction() == 0
                && searchView.getAutoCompleteTextView().hasFocus()
                && !searchView.getAutoCompleteTextView().isPopupOpen()
                && !StringUtils.isEmpty(searchView
                .getAutoCompleteTextView().getText()
                .toString())) {
            searchView.getAutoCompleteTextView().submitSearch();
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleViewClick(View view) {
        boolean handled;
        // Near me always counts as handled, whether or not a location was found.
        if (view == searchView.getNearMeButton()) {
            openNearMe();
            handled = true;
        } else if (view == searchView.getSearchButton())
            handled = submitQuery();
        else
            handled = super.handleViewClick(view);
        return handled;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Reports the panel menu as created for every feature without adding items.
        return true;
    }

    private void setupWindow() {
        if (getWindow() != null) {
            // Changes to these attributes take effect through setAttributes at the end.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.windowAnimations = android.R.anim.fade_out;
            layoutParams.dimAmount = 0.5f;
            // Together, watching outside touches and the not-touch-modal flag let touches outside
            // the panel reach the windows behind it, while the window behind is dimmed to half.
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(layoutParams);
        }
    }

    private void createSearchPanel() {
        searchView = SearchPanel.create(screenLayout, brandId,
                this, this);
    }

    private void restoreQuery() {
        // Restores the text only when the previous instance left a non-null String.
        String lastQuery = (String) getLastNonConfigurationInstance();
        if (lastQuery != null)
            searchView.getAutoCompleteTextView().setText(lastQuery);
    }

    private void openNearMe() {
        Location loc = getLastLocation(-9999);
        if (loc != null)
            new ActivityNavigator(this).openNearby();
        else
            DialogUtils.show(this, "gps_error",
                    getGbApplication().getConfig().getBrandId());
        // The screen closes in both branches, including after the GPS error dialog.
        finish();
    }

    private boolean submitQuery() {
        // Empty text is reported as not handled and is not passed on to super.
        if (!StringUtils.isEmpty(searchView
                .getAutoCompleteTextView().getText()
                .toString()))
            return searchView.getAutoCompleteTextView().submitSearch();
        return false;
    }

    @Override
    public int getLoadingStyle() {
        return 7;
    }

    @Override
    public void onRetry() {
        finish();
    }

    @Override
    public String getStyleId() {
        return "SearchScreen";
    }

    @Override
    protected String getScreenTitle() {
        return "Search";
    }
}
