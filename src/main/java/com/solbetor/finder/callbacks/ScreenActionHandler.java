/*
 * Turns view clicks, menu item ids and numeric action ids into screen changes, dialogs and server
 * loads for one StandardActivity. onViewClicked and handleAction translate views and item ids into
 * action ids, dispatchAction decides whether to run the action or only report a brand change, and
 * runAction's switch calls one opener per id. Before some openers, such as the main, nearby and
 * scanner screens, runAction makes this object the activity's location and permission callback.
 * Those openers record a screen code and an intent that onLocationReady or onPermissionDenied
 * later use.
 */
package com.solbetor.finder.callbacks;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.IntentFactory;
import com.solbetor.finder.entities.queries.requests.WebViewRequest;
import com.solbetor.finder.entities.unsorted.WebViewDescription;
import com.solbetor.finder.helpers.ShareHelper;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.interfaces.LocationCallback;
import com.solbetor.finder.interfaces.PermissionCallback;
import com.solbetor.finder.interfaces.WebViewHost;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.settings.BirthdateScreen;
import com.solbetor.finder.ui.SearchPanel;
import com.solbetor.finder.util.LocationUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.PhotoUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.map.WebViewConfig;

import java.util.List;
import java.util.Map;

/**
 * Maps click ids and action ids to navigation. Every handler returns whether the caller should
 * reload its UI. currentScreen, pendingIntent and extras carry a pending action across a
 * permission prompt, which onLocationReady and onPermissionDenied later resume.
 */
public class ScreenActionHandler implements LocationCallback, PermissionCallback {
    /**
     * Intent to send later from onLocationReady or onPermissionDenied; null means there is nothing
     * to send.
     */
    private PendingIntent pendingIntent;
    /**
     * Request data saved by openNearbyStations so onLocationReady can load the chosen station.
     */
    private Map<String, String> extras;
    /**
     * Read by openWebView: while set, and the activity's analytics name matches the tapped URL,
     * tapping that item hides the web view instead of reopening it.
     */
    private boolean webViewShown;
    /**
     * Screen code of the last opener that waits on location or permission, one of 1, 8, 19, 26 or
     * 37; its initial 0 matches no branch in onLocationReady or onPermissionDenied.
     */
    private int currentScreen;
    private final ActivityNavigator navigator;
    private final StandardActivity activity;
    private final IntentFactory screenLauncher;

    public ScreenActionHandler(StandardActivity activity) {
        // Navigator and intent factory are bound to the same activity for the handler's lifetime.
        navigator = new ActivityNavigator(activity);
        this.activity = activity;
        screenLauncher = new IntentFactory(activity);
    }

    public boolean onViewClicked(View view) {
        int id = view.getId();
        boolean restoreUI = false;
        // Search buttons are checked before ids, so either search button clears its field whatever
        // its id; id 9 views must carry a WebViewDescription as their tag, or the cast fails.
        if (isHomeSearchButton(view)) {
            restoreUI = clearSearchField(activity.getSearchPanel());
        } else if (isAltSearchButton(view)) {
            restoreUI = clearSearchField(activity.getScreenController().getSearchBar());
        } else if (id == 9) {
            activity.refreshMenu();
            restoreUI = openWebView((WebViewDescription) view.getTag());
        } else {
            // Any other view id is used directly as an action id.
            restoreUI = onActionClicked(id, view);
        }

        return restoreUI;
    }

    public boolean onActionClicked(int actionId, View view) {
        // Null data means openers that need keys such as stationId fall back to their defaults or
        // return false.
        return dispatchAction(actionId, view, null);
    }

    /**
     * Runs an item of the More list, the home grid or the sidebar. Their ids (see SidebarItems)
     * name other things than the action ids of runAction, except 3, 13, 19, 20 and 21.
     */
    public boolean handleAction(int itemId, View view) {
        // Items 8, 17, 18 and 22 open their screens directly and skip dispatchAction, so no menu
        // refresh happens for them. Example: item 1 becomes action 8, item 12 becomes action 22,
        // and an unlisted item such as 13 passes on as action 13.
        switch (itemId) {
            case 1:
                return onActionClicked(8, view);
            case 2:
                return onActionClicked(-1000, view);
            case 4:
                return onActionClicked(34, view);
            case 5:
            case 12:
                return onActionClicked(22, view);
            case 6:
                return onActionClicked(33, view);
            case 7:
                return onActionClicked(6, view);
            case 8:
                navigator.openCheckIn();
                return true;
            case 11:
                return onActionClicked(7, view);
            case 17:
                navigator.openMessages();
                return true;
            case 18:
                navigator.openHome();
                return true;
            case 22:
                navigator.openCongo();
                return true;
            default:
                return onActionClicked(itemId, view);
        }
    }

    public boolean dispatchAction(int actionId, View view, Map<String, String> data) {
        boolean shouldReloadUi;
        // Re-selecting the current screen, or switching between top-level screens, only updates the activity
        if (activity.getLoadingStyle() != actionId && !isLoadableScreen(actionId) || actionId == 8) {
            activity.refreshMenu();
            shouldReloadUi = runAction(actionId, view, data);
        } else {
            // The activity gets the id before the menu refresh, and false is returned so the
            // caller keeps its UI.
            activity.onBrandChanged(actionId);
            activity.refreshMenu();
            shouldReloadUi = false;
        }
        return shouldReloadUi;
    }

    /**
     * Unlike dispatchAction, this runs the action with no loading-style check and no menu refresh.
     */
    public boolean performAction(int actionId, View view) {
        return runAction(actionId, view, null);
    }

    public boolean runAction(int actionId, View view, Map<String, String> data) {
        boolean reloadUI = false;
        // Any id without a case, such as 9, 10, 14 or 15, does nothing and returns false.
        switch (actionId) {
            case -1000:
                reloadUI = closeScreen();
                break;
            case 1:
                // Registering first lets openMainScreen return without a location and still resume
                // later in this object's onLocationReady.
                registerListeners(activity);
                reloadUI = openMainScreen();
                break;
            case 2:
                reloadUI = openStationFromMap(data);
                break;
            case 3:
                reloadUI = openFavoriteStations();
                break;
            case 4:
                reloadUI = openLocationSearchDefault();
                break;
            case 5:
                reloadUI = openFavoritesList();
                break;
            case 6:
                reloadUI = openSearchDefault();
                break;
            case 7:
                reloadUI = openDrawer();
                break;
            case 8:
                registerListeners(activity);
                reloadUI = openNearbyStations(data);
                break;
            case 11:
                reloadUI = refreshStationList();
                break;
            case 12:
                reloadUI = openFavoritesFeed();
                break;
            case 13:
                reloadUI = openRoutingMap();
                break;
            case 16:
                registerListeners(activity);
                reloadUI = openStationDetail();
                break;
            case 17:
                reloadUI = openMyStations();
                break;
            case 18:
                reloadUI = openDrawerScreen();
                break;
            case 19:
                registerListeners(activity);
                reloadUI = openBarcodeScanner();
                break;
            case 20:
                reloadUI = openMarketListing();
                break;
            case 21:
                reloadUI = openShare();
                break;
            case 22:
                reloadUI = openDealsList();
                break;
            case 23:
                reloadUI = openAbout();
                break;
            case 24:
                registerListeners(activity);
                reloadUI = openStationDetailsLoader(data);
                break;
            case 25:
                registerListeners(activity);
                reloadUI = openFavorites();
                break;
            case 26:
                registerListeners(activity);
                reloadUI = openNearbySearch();
                break;
            case 27:
                registerListeners(activity);
                reloadUI = openStationMap(data);
                break;
            case 28:
                reloadUI = openPromoDetails(data);
                break;
            case 29:
                reloadUI = openListScreen();
                break;
            case 30:
                reloadUI = openMapScreen();
                break;
            case 31:
                reloadUI = openCampaign(data);
                break;
            case 32:
                reloadUI = openStationFeed();
                break;
            case 33:
                reloadUI = openMyRewards();
                break;
            case 34:
                reloadUI = openGameSchedule(data);
                break;
            case 35:
                reloadUI = openScreenWithIds(1, 35);
                break;
            case 36:
                reloadUI = openScreenWithIds(2, 36);
                break;
            case 37:
                registerListeners(activity);
                reloadUI = openSearchScreen();
                break;
            case 38:
                reloadUI = openNearbyOrSearch();
                break;
            case 39:
                reloadUI = openLocationSearch();
                break;
            case 40:
                reloadUI = openSidebar(view);
                break;
            case 41:
                reloadUI = openBirthdateScreen();
                break;
            case 42:
                reloadUI = openWebSearch();
                break;
            case 43:
                registerListeners(activity);
                reloadUI = openWebViewById(data);
                break;
            case 44:
                registerListeners(activity);
                reloadUI = openStationDetailsScreen(data);
                break;
            case 45:
                reloadUI = openMyLocation();
                break;
            case 46:
                reloadUI = openScreenById(data);
                break;
            case 47:
                reloadUI = openDeepLink(data);
                break;
            case 48:
                reloadUI = openPermissionSettings();
                break;
            case 49:
                reloadUI = openInvite();
                break;
            case 50:
                reloadUI = openTeamSchedule(data);
                break;
            case 51:
                // 51 runs the same opener as 4.
                reloadUI = openLocationSearchDefault();
                break;
        }
        return reloadUI;
    }

    private boolean isHomeSearchButton(View v) {
        // Identity comparison: only the exact button instance of the activity's search panel
        // matches.
        return activity.getSearchPanel() != null && v == activity.getSearchPanel().getSearchButton();
    }

    private boolean isAltSearchButton(View v) {
        // getScreenController() itself must not be null; only its search bar may be.
        return activity.getScreenController().getSearchBar() != null &&
                v == activity.getScreenController().getSearchBar().getSearchButton();
    }

    private boolean openDrawerScreen() {
        navigator.openSettings(activity);
        return true;
    }

    private void registerListeners(StandardActivity activity) {
        // Each call overwrites the activity's permission and location callbacks with this object.
        activity.setPermissionCallback(this);
        activity.setLocationCallback(this);
    }

    /**
     * currentScreen is set before the location lookup, so a later onLocationReady knows to
     * send the default intent.
     */
    private boolean openMainScreen() {
        boolean reloadUI = true;
        LocationUtils.handlePermissionDenied(activity);
        currentScreen = 1;
        // Example: with no last location and SystemUtils.isMarshmallowOrLater() true, no dialog
        // appears and false is returned, and the home screen opens later when onLocationReady
        // sends the default intent. Otherwise with no location, the GPS error dialog is shown
        // instead.
        Location location = activity.getLastLocation(1);
        if (location == null) {
            if (!SystemUtils.isMarshmallowOrLater()) {
                DialogUtils.showErrorDialog(activity, "mainscreen|gps_error",
                        activity.getGbApplication().getConfig().getBrandName());
            }

            reloadUI = false;
        } else {
            navigator.openHome();
        }
        return reloadUI;
    }

    private boolean refreshStationList() {
        navigator.openStationList(false);
        return true;
    }

    private boolean openStationDetailsLoader(Map<String, String> data) {
        boolean reloadUI = false;
        // Needs a stationId entry; StationDetailsLoader parses it as an int, so a non-numeric
        // value throws once the activity reports a connection.
        if (data != null && data.containsKey("stationId")) {
            StationDetailsLoader loader = new StationDetailsLoader(data.get("stationId"), activity);
            loader.loadStationDetails();
            reloadUI = true;
        }

        return reloadUI;
    }

    private boolean openFavorites() {
        // The loader shows its own dialogs and opens the list when its query succeeds, so true is
        // returned before any result arrives.
        FavoritesListLoader loader = new FavoritesListLoader(activity);
        loader.loadFavoriteStations();
        return true;
    }

    /**
     * The radius intent is stored before searching, so onLocationReady for screen 26 can
     * replace it with one built from the last location.
     */
    private boolean openNearbySearch() {
        LocationUtils.handlePermissionDenied(activity);
        currentScreen = 26;
        setPendingIntent(screenLauncher.createForRadius(activity.getRadius()));
        LocationSearchAction locationSearch = new LocationSearchAction(activity);
        locationSearch.searchNearby();
        return true;
    }

    private boolean openStationMap(Map<String, String> data) {
        boolean reloadUI = false;
        if (data != null && data.containsKey("stationId")) {
            // parseInt throws NumberFormatException when stationId is not a decimal integer.
            StationMapCallback callback =
                    new StationMapCallback(Integer.parseInt(data.get("stationId")), activity);
            callback.loadStation();
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openListScreen() {
        navigator.openListScreen(-1);
        return true;
    }

    private boolean openMapScreen() {
        navigator.openMapScreen(-1);
        return true;
    }

    private boolean openCampaign(Map<String, String> data) {
        navigator.openCampaign(getCampaignGuid(data));
        return true;
    }

    private boolean openStationFeed() {
        navigator.openStationFeed();
        return true;
    }

    private boolean openMyRewards() {
        navigator.openRewards();
        return true;
    }

    private boolean openGameSchedule(Map<String, String> data) {
        navigator.openGameSchedule(getGameScheduleId(data));
        return true;
    }

    /**
     * Actions 35 and 36 pass their own id as the second argument, with 1 or 2 as the first.
     */
    private boolean openScreenWithIds(int cityId, int stateId) {
        navigator.openScreen(cityId, stateId);
        return true;
    }

    private boolean openSearchScreen() {
        // Saved non-empty search text opens results for that text; empty text opens the blank
        // search screen.
        String destination = activity.getAppPreferences().getSearchText();
        if (StringUtils.isEmpty(destination)) {
            navigator.openSearch();
        } else {
            navigator.openSearchResults(destination);
        }
        return true;
    }

    private boolean openNearbyOrSearch() {
        // Here saved search text leads to the nearby screen instead of results, and empty text to
        // search.
        String destination = activity.getAppPreferences().getSearchText();
        if (StringUtils.isEmpty(destination)) {
            navigator.openSearch();
        } else {
            navigator.openNearby();
        }
        return true;
    }

    private boolean openMyLocation() {
        // Saved search text switches this to the search screen; only without it does my-location
        // open.
        String destination = activity.getAppPreferences().getSearchText();
        if (StringUtils.isEmpty(destination)) {
            navigator.openMyLocation();
        } else {
            navigator.openSearch();
        }
        return true;
    }

    private boolean openLocationSearch() {
        navigator.openLocationSearch(false);
        return true;
    }

    private boolean openSidebar(View view) {
        // Walk up from the view to the nearest web view host
        Object currentView = view;
        // getParent returns a ViewParent, which may not be a View; the loop ends there, at null,
        // or at the first WebViewHost.
        while (currentView != null && currentView instanceof View && !(currentView instanceof WebViewHost)) {
            currentView = ((View) currentView).getParent();
        }
        // A host in the view tree is flagged but false is returned; only the activity-as-host
        // fallback returns true, and with neither nothing changes.
        if (currentView != null && currentView instanceof WebViewHost) {
            ((WebViewHost) currentView).setWebViewShown(true);
            return false;
        } else if (activity instanceof WebViewHost) {
            ((WebViewHost) activity).setWebViewShown(true);
            return true;
        }
        return false;
    }

    private boolean openBirthdateScreen() {
        // Started for a result with request code 1, so the outcome returns to the activity's
        // onActivityResult; is_init is sent as false.
        Intent intent = new Intent(activity, BirthdateScreen.class);
        intent.putExtra("is_init", false);
        activity.startActivityForResult(intent, 1);
        return true;
    }

    private boolean openWebSearch() {
        navigator.openWebSearch(false, activity);
        return true;
    }

    private boolean openPermissionSettings() {
        navigator.openPermissionSettings(activity);
        return true;
    }

    private boolean openInvite() {
        navigator.openInvite();
        return true;
    }

    private boolean openTeamSchedule(Map<String, String> data) {
        navigator.openTeamSchedule(getGameScheduleId(data));
        return true;
    }

    private boolean openPromoDetails(Map<String, String> data) {
        boolean reloadUI;
        // Null data is logged and rejected; a map missing keys still opens, with an empty campaign
        // GUID and promo id -1.
        if (data == null) {
            Logger.logError(getClass().getName(), "Null data (DealDetails)");
            reloadUI = false;
        } else {
            navigator.openPromoDetails(getCampaignGuid(data), getPromoId(data), activity, -1);
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openStationDetailsScreen(Map<String, String> data) {
        boolean reloadUI = false;
        if (data != null && data.containsKey("stationId")) {
            navigator.openStationDetails(getStationId(data));
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openScreenById(Map<String, String> data) {
        boolean reloadUI = false;
        if (data != null && data.containsKey("screenId")) {
            navigator.openScreenById(getScreenId(data), getTitle(data));
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openDeepLink(Map<String, String> data) {
        boolean reloadUI = false;
        // Both the app URI and the fallback page URL must be present; with either missing nothing
        // opens and false is returned.
        if (data != null && data.containsKey("appUri") && data.containsKey("fallbackWebPageUrl")) {
            navigator.openDeepLink(data.get("appUri"), data.get("fallbackWebPageUrl"));
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openWebViewById(Map<String, String> data) {
        boolean reloadUI = false;
        if (data != null && data.containsKey("webViewId")) {
            WebViewCallback callback = new WebViewCallback(activity);
            // The id must parse as an int; the callback is given it and loads that web view.
            callback.loadWebView(Integer.parseInt(data.get("webViewId")));
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openRoutingMap() {
        navigator.openRoutingMap();
        return true;
    }

    private boolean openDrawer() {
        // When reached through dispatchAction the menu is refreshed twice, once there and once
        // here.
        activity.refreshMenu();
        navigator.openDrawer();
        return true;
    }

    private boolean openMarketListing() {
        boolean result = false;
        try {
            // The store URI is built from the package name read back through PackageManager; a
            // NameNotFoundException, or an ActivityNotFoundException when no app handles the URI,
            // is logged and gives false.
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0).packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
            result = true;
        } catch (Exception ex) {
            Logger.logException(getClass().getSimpleName(), ex);
        }
        return result;
    }

    private boolean openShare() {
        // Sharing returns false, so the caller keeps its UI.
        ShareHelper.shareApp(activity);
        return false;
    }

    private boolean openSearchDefault() {
        navigator.openSearch();
        return true;
    }

    private boolean openMyStations() {
        navigator.openMyStations();
        return true;
    }

    private boolean openStationDetail() {
        LocationUtils.handlePermissionDenied(activity);
        navigator.openStationDetail();
        return true;
    }

    private boolean clearSearchField(SearchPanel searchField) {
        boolean reloadUI;
        // The field must be non-null; only non-blank text is cleared, and true is returned only
        // when something was cleared. Example: text of two spaces is blank, so nothing happens and
        // false is returned.
        if (!StringUtils.isBlank(searchField.getAutoCompleteTextView().getText().toString())) {
            searchField.getAutoCompleteTextView().clear();
            reloadUI = true;
        } else {
            reloadUI = false;
        }

        return reloadUI;
    }

    private boolean openStationFromMap(Map<String, String> data) {
        // -1, the default for missing data or key, opens station search instead of loading a
        // station.
        int stationId = getStationId(data);
        if (stationId == -1) {
            navigator.openStationSearch();
        } else {
            StationDetailsDisplayCallback callback = new StationDetailsDisplayCallback(stationId, activity);
            callback.loadStation();
        }
        return true;
    }

    private boolean openFavoriteStations() {
        boolean reloadUI = false;
        // A zero count shows the no-favourites dialog and returns false; otherwise the id list is
        // handed to the navigator.
        int favoritesCount = activity.getAppPreferences().getFavoriteCount();
        List<Integer> favorites = activity.getAppPreferences().getFavoriteIds();
        if (favoritesCount == 0) {
            DialogUtils.showErrorDialog(activity, "mainscreen|noFavorites",
                    activity.getGbApplication().getConfig().getBrandName());
        } else {
            navigator.openFavoriteStations(favorites);
            reloadUI = true;
        }
        return reloadUI;
    }

    private boolean openFavoritesList() {
        // Actions 5 and 12 open the same favourites screen through navigator.openFavorites.
        navigator.openFavorites();
        return true;
    }

    private boolean openFavoritesFeed() {
        navigator.openFavorites();
        return true;
    }

    private boolean openLocationSearchDefault() {
        navigator.openLocationSearch(-1);
        return true;
    }

    private boolean openDealsList() {
        navigator.openDealsList();
        return true;
    }

    private boolean openAbout() {
        navigator.openAbout(activity);
        return true;
    }

    private boolean openNearbyStations(Map<String, String> data) {
        boolean reloadUI = false;
        LocationUtils.handlePermissionDenied(activity);
        currentScreen = 8;
        int stationId = getStationId(data);
        Location location = activity.getLastLocation(8);
        // Example: with data {stationId: "42"} and a last location, the pending intent is cleared,
        // the data is saved, station 42 is loaded and true is returned. With no location and
        // isMarshmallowOrLater() true, the intent or extras are stored and false is returned,
        // leaving onLocationReady to finish; otherwise with no location only the GPS error dialog
        // appears.
        if (SystemUtils.isMarshmallowOrLater() || location != null) {
            if (stationId == -1) {
                // With no station, the map intent is kept for onLocationReady to send.
                setPendingIntent(screenLauncher.createMapIntent());
            } else {
                // The pending intent is cleared so onLocationReady falls through to loading
                // the station from the saved extras.
                setPendingIntent(null);
                setExtras(data);
            }

            if (location != null) {

                if (stationId == -1) {
                    navigator.openNearbyStations();
                } else {
                    StationSummaryCallback callback = new StationSummaryCallback(stationId, activity);
                    callback.loadStation();
                }
                reloadUI = true;
            }
        } else {
            DialogUtils.showErrorDialog(activity, "mainscreen|gps_error",
                    activity.getGbApplication().getConfig().getBrandName());
        }
        return reloadUI;
    }

    private boolean openBarcodeScanner() {
        boolean reloadUI;
        PhotoUtils.promptIfNeeded(activity);
        // Screen 19 and the scanner intent are recorded before asking for the camera, so a denial
        // can still send that intent through onPermissionDenied.
        currentScreen = 19;
        setPendingIntent(screenLauncher.createForScanner(com.google.common.base.Optional.absent()));
        // Only a true result opens the scanner now; false leaves it closed and returns false.
        if (PhotoUtils.requestCameraPermission(activity, -9999)) {
            showBarcodeScanner();
            reloadUI = true;
        } else {
            reloadUI = false;
        }
        return reloadUI;
    }

    private void showBarcodeScanner() {
        // The seen flag is set before the rationale dialog shows, so its dismiss listener's call
        // to openBarcodeScanner takes the first branch this time and opens the scanner; the
        // rationale appears at most once while the flag stays stored.
        if (activity.getAppPreferences().hasSeenScanRationale()) {
            activity.getGbApplication().getAnalytics().trackScreenView("Barcode Scanner");
            navigator.openScanner(com.google.common.base.Optional.absent());
        } else {
            activity.getAppPreferences().setScanRationaleSeen(true);
            new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                    .title(activity.getAppConfig().getScanTitle())
                    .content(activity.getAppConfig().getScanMessage())
                    .positiveText(activity.getAppConfig().getScanButton())
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            openBarcodeScanner();
                        }
                    })
                    .show();
        }
    }

    private boolean closeScreen() {
        // Action -1000 opens the feedback screen and returns false, so the caller does not reload.
        navigator.openFeedback();
        return false;
    }

    /**
     * Called directly, not through runAction, so it registers the callbacks itself; screen 37
     * makes onPermissionDenied send the stored Rewards scanner intent. Unlike openBarcodeScanner,
     * there is no rationale step.
     */
    public void openRewardsScreen() {
        PhotoUtils.promptIfNeeded(activity);
        registerListeners(activity);
        currentScreen = 37;
        setPendingIntent(screenLauncher.createForScanner(com.google.common.base.Optional.of("Rewards")));
        if (PhotoUtils.requestCameraPermission(activity, -9999)) {
            navigator.openScanner(com.google.common.base.Optional.of("Rewards"));
        }
    }

    private boolean openWebView(WebViewDescription events) {
        final boolean reloadUI;
        // Tapping the item for the page already shown while the flag is set hides it: the menu
        // refreshes, the flag clears and false is returned. Example: the analytics name equals the
        // URL but webViewShown is false, so the page opens again.
        if (activity.getAnalyticsName().equals(events.getUrl()) &&
                this.isWebViewShown()) {
            activity.refreshMenu();
            webViewShown = false;
            reloadUI = false;
        } else {
            WebViewRequest request = null;
            // A WebViewRequest is attached only when the description's HTTP method code is 1;
            // otherwise the builder gets null.
            if (events.getHttpMethod() == 1) {
                request = new WebViewRequest(activity);
            }
            WebViewConfig config = new WebViewConfig.Builder(events)
                    .withRequest(request)
                    .build();
            navigator.openWebView(config);
            reloadUI = true;
        }

        return reloadUI;
    }

    private boolean isLoadableScreen(int targetScreenId) {
        // True only when both the current loading style and the target are top-level, that is 1 or
        // 7.
        return isTopLevelScreen(activity.getLoadingStyle()) && isTopLevelScreen(targetScreenId);
    }

    private boolean isTopLevelScreen(int screenId) {
        boolean isTLS;
        switch (screenId) {
            case 1:
            case 7:
                isTLS = true;
                break;

            default:
                isTLS = false;
        }
        return isTLS;
    }

    private String getCampaignGuid(Map<String, String> data) {
        // Missing data or key gives an empty string here and in getTitle; getPromoId, getStationId
        // and getScreenId default to -1 and getGameScheduleId to 0, and each numeric getter throws
        // NumberFormatException for a present but non-integer value.
        return data != null && data.containsKey("campaignGuid") ? data.get("campaignGuid") : "";
    }

    private int getPromoId(Map<String, String> data) {
        return data != null && data.containsKey("promoId") ? Integer.parseInt(data.get("promoId")) : -1;
    }

    private int getGameScheduleId(Map<String, String> data) {
        return data != null && data.containsKey("gameScheduleId") ? Integer.parseInt(data.get("gameScheduleId")) : 0;
    }

    private int getStationId(Map<String, String> data) {
        return data != null && data.containsKey("stationId") ? Integer.parseInt(data.get("stationId")) : -1;
    }

    private int getScreenId(Map<String, String> data) {
        return data != null && data.containsKey("screenId") ? Integer.parseInt(data.get("screenId")) : -1;
    }

    private String getTitle(Map<String, String> data) {
        return data != null && data.containsKey("title") ? data.get("title") : "";
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }


    @Override
    public void onLocationReady() {
        // Screen 1 sends a default intent and 26 an intent built from the last location and
        // radius, both replacing what was stored. Screen 8 uses the stored intent only as a
        // marker: non-null means rebuild it from location and send, null means load the station
        // from the saved extras. Other codes do nothing.
        if (currentScreen == 1) {
            setPendingIntent(screenLauncher.createDefault());
            sendPendingIntent();
        } else if (currentScreen == 26) {
            setPendingIntent(
                    screenLauncher.createForLocation(activity.getLastLocation(-9999), activity.getRadius()));
            sendPendingIntent();
        } else if (currentScreen == 8) {
            if (getPendingIntent() != null) {
                setPendingIntent(screenLauncher.createForLocation(activity.getLastLocation(-9999), activity.getRadius()));
                sendPendingIntent();
            } else {
                Map<String, String> data = getExtras();
                if (data != null) {
                    int stationId = getStationId(data);
                    // stationId falls back to -1 if the saved data lacks it.
                    StationSummaryCallback callback = new StationSummaryCallback(stationId, activity);
                    callback.loadStation();
                }
            }
        }
    }

    @Override
    public void onPermissionDenied() {
        // Only the scanner screens 37 and 19 react; they send the scanner intent stored before the
        // camera request.
        if (currentScreen == 37) {
            sendPendingIntent();
        } else if (currentScreen == 19) {
            sendPendingIntent();
        }
    }

    public boolean isWebViewShown() {
        return webViewShown;
    }

    public void setWebViewShown(boolean webViewShown) {
        this.webViewShown = webViewShown;
    }

    private void sendPendingIntent() {
        // A null intent is skipped; a cancelled intent is logged and dropped.
        try {
            PendingIntent pendingIntent = getPendingIntent();
            if (pendingIntent != null) {
                pendingIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            Logger.logError(getClass().getName(), e.getMessage());
        }
    }

}
