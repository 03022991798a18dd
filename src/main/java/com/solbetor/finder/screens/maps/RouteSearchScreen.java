/*
 * Route planner form: a column of waypoint text fields, a Route button, and an options row holding
 * a filter checkbox, its label and a settings button. prepareData reads the start, end and
 * current-location texts from the config, buildSearchForm builds the views, and restoreWaypoints
 * fills the fields from the waypoints saved in appPreferences. waypointFields is the shared model.
 * Every text change re-checks canRoute to restyle the Route label, saving and the search extras
 * read its non-empty texts, and adding or removing rows keeps it in step with waypointList. Clicks
 * are dispatched in handleViewClick by comparing the view against the stored buttons.
 */
package com.solbetor.finder.screens.maps;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledCheckBox;
import StyledViewObjects.StyledImageView;
import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledViewStyler;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.helpers.ImageSpec;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.ui.WaypointField;
import com.solbetor.finder.util.PermissionUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class RouteSearchScreen extends StandardActivity implements TextWatcher {
    /**
     * Delete button containers of the extra waypoint rows, in creation order; handleViewClick
     * matches clicks against them by identity.
     */
    private final List<StyledLinearLayout> deleteButtons = new ArrayList<StyledLinearLayout>();
    /**
     * Every field made by addWaypointField, in creation order. Rows are only ever appended to
     * waypointList, so this order matches the rows on screen.
     */
    private final List<WaypointField> waypointFields = new ArrayList<WaypointField>();
    private HorizontalLayout inputPane;
    private HorizontalLayout waypointList;
    private HorizontalLayout routeButton;
    private StyledLinearLayout mainContent;
    private StandardTextView routeLabel;
    /**
     * Used as hints: startText for the first field, and endText for the end field and every extra
     * field.
     */
    private String startText;
    private String endText;
    private HorizontalLayout addWaypointButton;
    private StyledLinearLayout waypointsContainer;
    private CheckBox filterCheckBox;
    private StandardTextView applyFiltersText;
    private StyledLinearLayout optionsRow;
    private StyledButtonView settingsButton;
    /**
     * Replaces a saved "Current Location" entry, and resolveLocation blanks it when no last
     * location is known.
     */
    private String currentLocationText;

    /**
     * Starts the route search and opens the settings screen.
     */
    private ActivityNavigator searchDispatcher;

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the non-empty field texts through appPreferences each time the screen stops.
        saveWaypoints();
    }

    @Override
    protected void prepareData( Bundle savedInstanceState ) {
        searchDispatcher = new ActivityNavigator(this);
        // addStartAndEnd, addExtraWaypoint and resolveLocation read these three values.
        startText = application.getConfig().getStartLocation();
        endText = application.getConfig().getEndLocation();
        currentLocationText = application.getConfig().getCurrentLocation();
    }

    @Override
    protected void buildContent( Bundle savedInstanceState ) {
        buildSearchForm();
    }

    /**
     * Order matters. Containers are built before the fields, and the two fixed fields exist before
     * restoreWaypoints indexes them. updateAddWaypointButton runs last so its count includes any
     * restored extra fields.
     */
    private void buildSearchForm()
    {
        createInputPane();
        createMainContent();
        createWaypointList();
        addStartAndEnd();
        createRouteButton();
        createOptionsRow();
        restoreWaypoints();
        updateAddWaypointButton();
    }

    private void createInputPane() {
        RelativeLayout.LayoutParams autoCompleteLayoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        autoCompleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The pane is vertical with a white background and is added to the inherited scrollView;
        // mainContent is built inside it.
        inputPane = new HorizontalLayout("map_inputpane", application.getConfig().getBrandId(), this);
        inputPane.setOrientation(LinearLayout.VERTICAL);
        inputPane.setBackgroundColor(Color.WHITE);
        scrollView.addView(inputPane);
    }

    private void createMainContent() {
        // Holds the waypoint column, followed by the route divider and the Route button from
        // createRouteButton.
        mainContent =
                ViewFactory.createLayout(
                        true,
                        "mapscreen_maincontent",
                        application.getConfig().getBrandId(),
                        inputPane,
                        this);
        mainContent.setGravity(Gravity.CENTER_VERTICAL);        
    }

    private void createWaypointList() {
        // Takes weight 1 in mainContent. Its children are, in order, waypointList, the add button
        // and the options row.
        waypointsContainer =
                ViewFactory.createLayout(
                        false,
                        "vert",
                        application.getConfig().getBrandId(),
                        mainContent,
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1),
                        this);
        waypointsContainer.setGravity(Gravity.CENTER_VERTICAL);
        // 4 dp of right padding, for example 8 px at density 2.0.
        waypointsContainer.setPadding(0, 0, (int) (4 * displayMetrics.density), 0);

        waypointList =
                ViewFactory.createLayout(
                        false,
                        ".Waypoint",
                        brandId,
                        waypointsContainer,
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                        this);
    }

    /**
     * Add and style the origin and end waypoints.
     */
    private void addStartAndEnd() {

        //add the two waypoints.
        addWaypoint(startText, false);
        // Start and end are always waypointFields 0 and 1, which restoreWaypoints and
        // canRoute rely on. Neither of them gets a delete button.
        addWaypoint(endText, false);

        createAddWaypointButton();
    }

    /**
     * Add the add waypoint button.
     */
    private void createAddWaypointButton() {
        addWaypointButton =
                ViewFactory.createLayout(true, ".WayPointAdd", brandId, waypointsContainer, this);
        addWaypointButton.setOnClickListener(this);
        addWaypointButton.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (10 * displayMetrics.density);
        // 05 is an int literal equal to 5, so the button gets 10 dp of padding at the sides and 5
        // dp at the top and bottom; at density 2.0 that is 20 px and 10 px.
        int paddingVert = (int) (05 * displayMetrics.density);
        addWaypointButton.setPadding(padding, paddingVert, padding, paddingVert);

        StyledImageView image = new StyledImageView(".Image", brandId, this);
        StyledViewStyler.applyStyleSpec(image, new ImageSpec(AppSettings.addIcons, AppSettings.addIcons[0], "AddImage"));
        image.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        addWaypointButton.addView(image);

        StandardTextView text =
                ViewFactory.createTextView(
                        "Add Destination", ".AddDestination", brandId, addWaypointButton, this);
        text.setPadding(paddingVert, 0, paddingVert, 0);
    }

    /**
     * Add a waypoint to the list.
     *
     * @param initialText the text to show.
     * @param showRemove  true to show the delete option.
     */
    private void addWaypoint(String initialText, boolean showRemove) {

        // Each waypoint row nests three levels: this container sits in waypointList, innerRow sits
        // in the container, and a divider follows innerRow. removeWaypoint walks this nesting
        // upward from the delete button.
        HorizontalLayout containerLayout =
                ViewFactory.createLayout(
                        false,
                        "",
                        brandId,
                        waypointList,
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                        this);

        HorizontalLayout innerRow =
                ViewFactory.createLayout(
                        true,
                        ".Inner",
                        brandId,
                        containerLayout,
                        new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                        this);
        innerRow.setGravity(Gravity.CENTER);

        //add the text field and the button.
        addWaypointField(innerRow, initialText);

        if (showRemove) {
            addDeleteButton(innerRow);
        }

        ViewFactory.createDivider(
                true, ".Divider", 1, 10, containerLayout, this);
    }

    /**
     * Add a delete button to delete the waypoint field.
     *
     * @param containerLayout
     */
    private void addDeleteButton(HorizontalLayout containerLayout) {
        HorizontalLayout deleteLayout =
                ViewFactory.createLayout(
                        false,
                        "",
                        -1,
                        containerLayout,
                        new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT),
                        this);
        deleteLayout.setPadding((int) (5 * displayMetrics.density), 0, 0, 0);
        deleteLayout.setGravity(Gravity.CENTER);
        deleteLayout.setOnClickListener(this);
        // Registered here so that handleViewClick can recognise a click on it.
        deleteButtons.add(deleteLayout);
        ViewFactory.createIconButton(deleteLayout, ".Delete", AppSettings.deleteIcons, AppSettings.deleteIcons[0], brandId, null, this);
    }

    /**
     * Add a waypoint field.
     *
     * @param containerLayout
     * @param initialText
     */
    private void addWaypointField(HorizontalLayout containerLayout, String initialText) {
        WaypointField waypoint = createWaypointField(initialText);
        waypoint.setFocusable(true);

        // Location support is enabled only when permission is granted and getLastLocation(-9999)
        // returns a location; otherwise the field keeps its default.
        if( PermissionUtils.hasLocationPermission( activity ) && getLastLocation(-9999) != null ) {
            waypoint.setLocationEnabled(true);
        }

        containerLayout.addView(waypoint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1));
        // Appended only after the field is in its row, which keeps the list in row order.
        waypointFields.add(waypoint);
    }

    private void createRouteButton() {
        //add divider
        ViewFactory.createDivider(false, ".RouteDivider", 1, 10, mainContent, this);

        routeButton =
                ViewFactory.createLayout(
                        false,
                        ".Route",
                        brandId,
                        mainContent,
                        new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT),
                        this);
        routeButton.setGravity(Gravity.CENTER);
        routeButton.setOnClickListener(this);

        int margin = ViewFactory.dpToPixels(10.0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(margin, 0, margin, 0);
        // The label starts with the disabled style, to match fields that hold only hints;
        // updateRouteLabel switches it once canRoute allows routing.
        routeLabel =
                ViewFactory.createTextView("Route", ".TextDisabled", brandId, routeButton, params, this);

    }

    /**
     * Build the row with the filter checkbox, its label and the settings button.
     */
    private void createOptionsRow() {
        optionsRow =
                ViewFactory.createLayout(
                        true,
                        "horiz3",
                        application.getConfig().getBrandId(),
                        waypointsContainer,
                        this);
        optionsRow.setGravity(Gravity.CENTER_VERTICAL);
        optionsRow.setLayoutParams(
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f));

        addFilterCheckBox();

        addApplyFiltersText();

        addSettingsButton();
    }

    private void restoreWaypoints() {

        // Fewer than two saved entries are ignored, and the fields keep their hints. Exactly two
        // fill start and end. More than two also fill start and end and then add one deletable row
        // per extra entry. For example, four saved entries fill fields 0 to 3 and create two
        // delete buttons. Each addWaypoint appends its field, so index i is the field just added.
        int waypointCount = 2;
        ArrayList<String> waypoints = appPreferences.getWaypoints();

        //replace "Current Location" with the configured current location text.
        replaceCurrentLocation(waypoints);

        if (waypoints.size() == waypointCount) {

            for (int i = 0; i < waypoints.size(); i++) {
                waypointFields.get(i).setText(resolveLocation(waypoints.get(i)));
            }
        } else if (waypoints.size() > waypointCount) {
            //pre-insert the two waypoints.
            for (int i = 0; i < waypointCount; i++) {
                waypointFields.get(i).setText(resolveLocation(waypoints.get(i)));
            }

            //add any additional waypoints.
            for (int i = waypointCount; i < waypoints.size(); i++) {
                addWaypoint(endText, true);
                waypointFields.get(i).setText(resolveLocation(waypoints.get(i)));
            }
        }
    }

    /**
     * if the current location is used but unknown then use blank
     * @param location
     * @return
     */
    private String resolveLocation( String location ) {
        // Without location permission, lastLocation stays null. So a saved "Current Location",
        // which replaceCurrentLocation turned into currentLocationText, comes back here as "" when
        // no last location is known. Any other text is returned unchanged.
        Location lastLocation = null;
        if( PermissionUtils.hasLocationPermission(activity) ) {
            lastLocation = getLastLocation(-9999);
        }
        return currentLocationText.equals(location) && (lastLocation == null)
                ? ""
                : location;
    }

    /**
     * Replace "Current Location" with the configured current location text
     * @param waypoints
     */
    private void replaceCurrentLocation(ArrayList<String> waypoints) {
        for (int i = 0; i < waypoints.size(); i++) {
            // Matching ignores case, so "current location" is replaced as well, and the list is
            // changed in place for the caller.
            if (waypoints.get(i).equalsIgnoreCase("Current Location")) {
                waypoints.set(i, currentLocationText);
            }
        }
    }

    private WaypointField createWaypointField(String hint) {
        WaypointField waypoint = new WaypointField(false, this);
        // The passed text becomes the hint, not the text, so the config's start and end texts are
        // shown as placeholders and are never returned by getEnteredWaypoints.
        waypoint.setHint(hint);
        waypoint.setSingleLine();
        waypoint.setAutoCompleteType(2);
        waypoint.setGravity(Gravity.CENTER_VERTICAL);
        waypoint.setHolder(this);
        waypoint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // With this activity as watcher, every edit reaches afterTextChanged and so
        // updateRouteLabel.
        waypoint.addTextChangedListener(this);
        return waypoint;
    }
    /**
     * Add the filter checkbox to the options row.
     */
    private void addFilterCheckBox() {
        filterCheckBox = new StyledCheckBox(this, "Checkbox");

        // The listener is attached before the saved state is restored. Restoring true passes
        // isChecked as true, which the listener ignores.
        moveCheckBoxFirstWhenUnchecked();

        filterCheckBox.setChecked(appPreferences.isFilterChecked());
        optionsRow.addView(filterCheckBox);
    }

    private void addApplyFiltersText() {
        applyFiltersText = new StandardTextView("applyfiltersmessage", -1, this);
        applyFiltersText.setGravity(Gravity.LEFT);
        optionsRow.addView(applyFiltersText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1f));
        applyFiltersText.setOnClickListener(this);
    }

    private void addSettingsButton() {
        ViewFactory.createDivider(false, ".Divider", 1, 4, optionsRow, this);

        int sideMargin = (int) (20 * displayMetrics.density);
        int sideMarginVertical = (int) (2 * displayMetrics.density);

        settingsButton =
                ViewFactory.createIconButton(optionsRow, ".Button", new int[]{R.drawable.routing_settings}, R.drawable.routing_settings, brandId, this, this);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) settingsButton.getLayoutParams();
        linearLayoutParams.setMargins(sideMargin, sideMarginVertical, sideMargin, sideMarginVertical);

    }

    /**
     * Move the checkbox back to the front of the row when it gets unchecked.
     */
    private void moveCheckBoxFirstWhenUnchecked() {
        // Only when SystemUtils.isLollipop() is true does unchecking move the box; otherwise no
        // listener is set.
        if (SystemUtils.isLollipop()) {
            filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        // Removing the box and re-adding it at index 0 puts it ahead of the label
                        // and the settings button.
                        optionsRow.removeView(filterCheckBox);
                        optionsRow.addView(filterCheckBox, 0);
                    }
                }
            });
        }
    }

    @Override
    public boolean handleViewClick( View view ) {
        boolean handled;

        if ( view == routeButton ) {
            // Route acts only when canRoute() allows it. It then saves the waypoints and
            // starts the search with the extras built from them.
            if (canRoute()) {
                saveWaypoints();
                searchDispatcher.search( createSearchExtras() );
                handled = true;
            } else {
                handled = super.handleViewClick(view);
            }
        } else if (view == applyFiltersText) {
            // Tapping the label toggles the box. Checked becomes unchecked, which also moves the
            // box first when the listener is set. The click is still reported as unhandled.
            filterCheckBox.setChecked(!filterCheckBox.isChecked());
            handled = false;
        } else if (view == settingsButton) {
            searchDispatcher.openSettings( true );
            handled = true;
        } else if (view == addWaypointButton) {
            // Adds a deletable row with the end hint and re-checks the seven-field limit.
            addExtraWaypoint();
            handled = false;
        } else {
            // A matching delete button removes its row and returns false at once, without calling
            // super.
            for (StyledLinearLayout deleteButton : deleteButtons) {
                if (view == deleteButton) {
                    removeWaypoint(view);
                    return false;
                }
            }
            handled = super.handleViewClick(view);
        }

        return handled;
    }

    /**
     * Save the entered waypoints.
     */
    private void saveWaypoints() {
        // Only non-empty texts are saved, so positions shift. For example, an empty start with an
        // end of "A" saves ["A"], which restoreWaypoints ignores because it needs at least two
        // entries.
        appPreferences.saveWaypoints( getEnteredWaypoints() );
    }

    /**
     * Build the search extras from the waypoints and the filter checkbox.
     */
    private Bundle createSearchExtras() {
        Bundle bundle = new Bundle();
        ArrayList<String> waypoints = getEnteredWaypoints();
        bundle.putStringArrayList("list_waypoints", waypoints);
        // The keys "list_waypoints" and "search_pref_box_checked" carry the non-empty waypoint
        // texts and the checkbox state.
        bundle.putBoolean("search_pref_box_checked", filterCheckBox.isChecked());

        return bundle;
    }

    /**
     * Retrieve all the waypoint fields into 1 list.
     *
     * @return A populated list or an empty list when no locations are found.
     */
    private ArrayList<String> getEnteredWaypoints() {

        ArrayList<String> waypoints = new ArrayList<String>();

        for (WaypointField waypointField : waypointFields) {
            String text = waypointField.getText().toString();
            if (!StringUtils.isEmpty(text)) {
                waypoints.add(text);
            }
        }

        return waypoints;
    }

    private void addExtraWaypoint() {
        addWaypoint(endText, true);
        updateAddWaypointButton();
    }

    private void updateAddWaypointButton() {
        // Seven fields are start, end and five extras. At seven or more the add button is hidden;
        // below seven it is shown again.
        int maxWaypoint = 7;
        if (waypointFields.size() >= maxWaypoint) {
            ViewUtils.gone(addWaypointButton);
        } else {
            ViewUtils.show(addWaypointButton);
        }
    }

    private void removeWaypoint(View view) {
        // view is the delete layout: its parent is innerRow, and its grandparent is the row
        // container inside waypointList. The field is innerRow's child 0, and List.remove(Object)
        // drops it from waypointFields, after which the add button is re-checked.
        HorizontalLayout parent = (HorizontalLayout) view.getParent().getParent();
        waypointList.removeView(parent);
        waypointFields.remove(((HorizontalLayout) view.getParent()).getChildAt(0));
        updateAddWaypointButton();
    }


    private void updateRouteLabel() {
        // Runs on every text change, so the route label style always follows canRoute().
        if (canRoute()) {
            routeLabel.setStyleId(".Text");
        } else {
            routeLabel.setStyleId(".TextDisabled");
        }
        StyledViewStyler.applyStyle(routeLabel);
    }

    private boolean canRoute() {
        // Routing needs text in the start field and in at least one later field. For example,
        // start "A", an empty end and an extra field "B" can route, while an empty start never
        // can.
        if (!StringUtils.isEmpty(waypointFields.get(0).getText().toString())) {
            for (int i = 1; i < waypointFields.size(); i++) {
                if (!StringUtils.isEmpty(waypointFields.get(i).getText().toString())) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    protected String getScreenTitle() {
        return "Route Planner Search";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void afterTextChanged(Editable s) {
        updateRouteLabel();
    }

    @Override
    public int getLoadingStyle() {
        return 13;
    }

    @Override
    public String getStyleId() {
        return "RouteSearchScreen";
    }
}
