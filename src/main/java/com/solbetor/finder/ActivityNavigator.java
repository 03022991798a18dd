/*
 * Turns navigation requests into Android intents. Instance methods start screens from the activity
 * given to the constructor, while the static helpers work from a passed activity or from the
 * application. Most entry points funnel into a few paths: start for plain screens, openNearby and
 * showMap for the station map, openPage for in-app web pages, and startSafely for outside apps.
 * Loader classes take over where data must be fetched first, and they need a StandardActivity. At
 * most one delayed restart is queued at a time, held in static state shared by all instances.
 */
package com.solbetor.finder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.MickeyMart.finder.R;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.callbacks.FavoritesListLoader;
import com.solbetor.finder.callbacks.LocationSearchAction;
import com.solbetor.finder.callbacks.PromotionsLoader;
import com.solbetor.finder.callbacks.StationDetailsDisplayCallback;
import com.solbetor.finder.entities.messages.Message;
import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.entities.promotions.Deal;
import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.helpers.AppTrackerHelper;
import com.solbetor.finder.helpers.BeaconsDetector;
import com.solbetor.finder.helpers.ShareHelper;
import com.solbetor.finder.map.WebViewConfig;
import com.solbetor.finder.screens.CheckInScreen;
import com.solbetor.finder.screens.CongoActivity;
import com.solbetor.finder.screens.FeedbackScreen;
import com.solbetor.finder.screens.FullBarcodeScreen;
import com.solbetor.finder.screens.InitScreen;
import com.solbetor.finder.screens.LimitedFunctionalityScreen;
import com.solbetor.finder.screens.MoreScreen;
import com.solbetor.finder.screens.RewardsScreen;
import com.solbetor.finder.screens.SearchScreen;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.SlidesScreen;
import com.solbetor.finder.screens.barcode.QRScannerScreen;
import com.solbetor.finder.screens.deals.BarcodeScreen;
import com.solbetor.finder.screens.games.PrizesScreen;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.solbetor.finder.screens.maps.RouteSearchScreen;
import com.solbetor.finder.screens.maps.RoutingMapScreen;
import com.solbetor.finder.screens.messages.MessageDetailsScreen;
import com.solbetor.finder.screens.messages.MessagesScreen;
import com.solbetor.finder.screens.webviews.WebViewActivity;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.StringUtils;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's screens and the outside apps (dialer, maps, browser, settings). Station lists,
 * searches and favourites all open on the station map, centred where they apply; pages the app
 * has no screen for open in WebViewActivity.
 */
public class ActivityNavigator {
    /**
     * Bound to the main looper, so the delayed restart runs on the UI thread whichever thread
     * scheduled it.
     */
    private static final Handler launchHandler = new Handler(Looper.getMainLooper());
    /**
     * The restart that startWithDelay has queued and that has not yet run, or null. Being static,
     * it can be cancelled from anywhere through cancelPendingLaunch.
     */
    private static Runnable pendingLaunch;

    /**
     * Every instance method starts screens from this activity. The loader-based methods cast it to
     * StandardActivity, which throws ClassCastException for any other type.
     */
    private final Activity activity;

    public ActivityNavigator(Activity activity) {
        this.activity = activity;
    }

    // Start-up and leaving

    public static void initTracking(Activity activity) {
        // Builds a fresh AppTrackerHelper on each call and starts its tracker.
        new AppTrackerHelper(activity).initTracker();
    }

    /**
     * Leaves the app for the device's home screen and flags the session as exiting.
     */
    public static void exitApp() {
        GBApplication.getInstance().getFlowManager().exiting = true;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the intent is started from the application, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GBApplication.getInstance().startActivity(intent);
    }

    /**
     * Starts the app again from InitScreen after the delay, unless cancelPendingLaunch runs first.
     */
    public static void startWithDelay(int delayMillis, Activity activity) {
        // The runnable captures only the application context, not the activity, which may be
        // finished by the time the runnable runs.
        final Context context = activity.getApplicationContext();
        // Cancelling first keeps at most one restart queued: two calls with 5000 then 1000 ms
        // leave only the 1000 ms launch.
        cancelPendingLaunch();
        pendingLaunch = new Runnable() {
            @Override
            public void run() {
                // Cleared before the launch, so a later cancelPendingLaunch finds nothing to
                // remove.
                pendingLaunch = null;
                Intent intent = new Intent(context, InitScreen.class);
                // NEW_TASK is required when starting from a non-activity context. CLEAR_TOP closes
                // any screens that sit above an existing InitScreen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        };
        launchHandler.postDelayed(pendingLaunch, delayMillis);
    }

    public static void cancelPendingLaunch() {
        // Does nothing when no restart is queued or the queued one has already run.
        if (pendingLaunch != null) {
            launchHandler.removeCallbacks(pendingLaunch);
            pendingLaunch = null;
        }
    }

    /**
     * Starts scanning for the beacons of the init's detection filters; sightings go to the server.
     */
    public static void startBeaconsDetector(Context context) {
        BeaconsDetector.start(context);
    }

    /**
     * The scan result a capture screen returns: the caller's action and the scanned text.
     */
    public static Intent createScanResult(String action, String contents) {
        // The result carries the caller's action, the scanned text under SCAN_RESULT and the fixed
        // format MANUAL.
        Intent result = new Intent(action);
        result.putExtra("SCAN_RESULT", contents);
        result.putExtra("SCAN_RESULT_FORMAT", "MANUAL");
        return result;
    }

    public static void dialPhone(Activity activity, String phoneNumber) {
        // ACTION_DIAL only fills the number into the dialer, and the user still places the call.
        // The number goes into the tel: URI unchanged.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        startSafely(activity, intent);
    }

    /**
     * Starts InitScreen as the only screen; with clearTask every other screen closes.
     */
    public void restartApp(boolean clearTask) {
        Intent intent = new Intent(activity, InitScreen.class);
        // With CLEAR_TOP, an InitScreen already in the task is brought forward and everything
        // above it closes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (clearTask) {
            // CLEAR_TASK only takes effect together with NEW_TASK, which is already set. It
            // empties the whole task before InitScreen starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
    }

    /**
     * Where start-up goes on when init has failed: the limited-functionality screen, which offers
     * to try again.
     */
    public void openHomeScreen() {
        activity.startActivity(new Intent(activity, LimitedFunctionalityScreen.class));
    }

    public void openHome() {
        Intent intent = new Intent(activity, MainScreen.class);
        // CLEAR_TOP returns to an existing MainScreen and closes the screens stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * The app has one mode screen: the More list, where the mode rows are.
     */
    public void openModeSelection(boolean required, Activity caller) {
        // Starts from caller rather than from the navigator's activity.
        caller.startActivity(new Intent(caller, MoreScreen.class));
    }

    // Screens of the app

    public void openMessages() {
        start(MessagesScreen.class);
    }

    public void openMessage(Message message) {
        Intent intent = new Intent(activity, MessageDetailsScreen.class);
        // The whole Message travels as an extra, and MessageDetailsScreen reads it under the key
        // message.
        intent.putExtra("message", message);
        activity.startActivity(intent);
    }

    /**
     * Lists the coupons and deals of the promotions search.
     */
    public void openDealsList() {
        // The navigator's activity must be a StandardActivity, or this cast throws
        // ClassCastException.
        new PromotionsLoader((StandardActivity) activity).loadPromotions();
    }

    /**
     * A coupon opens on the barcode screen, any other deal on its campaign page.
     */
    public void openDeal(Deal deal) {
        // Only a Coupon goes to BarcodeScreen, carrying the whole deal under the key deal. Every
        // other Deal must carry a campaign GUID, because openCampaign appends it to the campaign
        // URL.
        if (deal instanceof Coupon) {
            Intent intent = new Intent(activity, BarcodeScreen.class);
            intent.putExtra("deal", deal);
            activity.startActivity(intent);
        } else {
            openCampaign(deal.getCampaignGuid());
        }
    }

    public void openSearch() {
        start(SearchScreen.class);
    }

    /**
     * The station map around the place the text names.
     */
    public void openSearchResults(String text) {
        // LocationSearchAction resolves the text, and it needs the activity to be a
        // StandardActivity.
        new LocationSearchAction((StandardActivity) activity).searchText(text);
    }

    public void openLocationSearch(boolean nearMe) {
        start(SearchScreen.class);
    }

    public void openLocationSearch(int radius) {
        start(SearchScreen.class);
    }

    public void openWebSearch(boolean nearMe, Activity caller) {
        caller.startActivity(new Intent(caller, SearchScreen.class));
    }

    public void openDrawer() {
        start(MoreScreen.class);
    }

    public void openSettings(Activity caller) {
        caller.startActivity(new Intent(caller, MoreScreen.class));
    }

    public void openSettings(boolean routing) {
        start(MoreScreen.class);
    }

    public void openFeedback() {
        start(FeedbackScreen.class);
    }

    public void openCheckIn() {
        start(CheckInScreen.class);
    }

    public void openCongo() {
        start(CongoActivity.class);
    }

    public void openContact(Activity caller) {
        caller.startActivity(new Intent(caller, FeedbackScreen.class));
    }

    public void openScanner(Optional<String> caller) {
        Intent intent = new Intent(activity, QRScannerScreen.class);
        // With a caller name, the scanner starts for a result under request code 19 and the name
        // goes along as CALLER_ACTIVITY. Without a name, it starts as a plain screen.
        if (caller.isPresent()) {
            intent.putExtra("CALLER_ACTIVITY", caller.get());
            // The caller gets the scanned code back (BARCODE_DATA).
            activity.startActivityForResult(intent, 19);
        } else {
            activity.startActivity(intent);
        }
    }

    public void openBarcode(String loyaltyNumber) {
        Intent intent = new Intent(activity, FullBarcodeScreen.class);
        // FullBarcodeScreen reads the number under the key loyalty_number.
        intent.putExtra("loyalty_number", loyaltyNumber);
        activity.startActivity(intent);
    }

    public void openRewards() {
        start(RewardsScreen.class);
    }

    public void openInvite() {
        // Unlike the loader-based methods, this one checks the type first and does nothing for any
        // other activity.
        if (activity instanceof StandardActivity) {
            ShareHelper.shareApp((StandardActivity) activity);
        }
    }

    public void openGameSchedule(int gameType) {
        Intent intent = new Intent(activity, PrizesScreen.class);
        // openTeamSchedule passes its game type here too, so both open PrizesScreen.
        intent.putExtra("game_type", gameType);
        activity.startActivity(intent);
    }

    public void openTeamSchedule(int gameType) {
        openGameSchedule(gameType);
    }

    /**
     * The slides the server has for the screen id, under the title.
     */
    public void openScreenById(int screenId, String title) {
        Intent intent = new Intent(activity, SlidesScreen.class);
        // SlidesScreen reads the values under the keys screen_id and title.
        intent.putExtra("screen_id", screenId);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public void openRoutingMap() {
        start(RouteSearchScreen.class);
    }

    // Station map

    /**
     * The map around the device's last location.
     */
    public void openNearby() {
        // Only a StandardActivity can supply a last location. Any other activity, or having no
        // fix, opens the map with no centre extras.
        Location location = activity instanceof StandardActivity ? ((StandardActivity) activity).getLastLocation(-9999) : null;
        if (location != null) {
            // A fix at 52.1, 4.3 opens the map centred there at zoom 13, with nearMe true.
            showMap(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), 13, null, true);
        } else {
            start(DynamicMapScreen.class);
        }
    }

    public void openNearbyStations() {
        // Like openMyLocation, openStationFeed and the other station entry points below, this one
        // shows the map around the last location.
        openNearby();
    }

    public void openMyLocation() {
        openNearby();
    }

    public void openStationFeed() {
        openNearby();
    }

    public void openStationSearch() {
        openNearby();
    }

    public void openStationDetail() {
        openNearby();
    }

    public void openMyStations() {
        openNearby();
    }

    public void openFavorites() {
        openNearby();
    }

    /**
     * Asks the server for the favourite stations and shows them on the map.
     */
    public void openFavoriteStations(List<Integer> stationIds) {
        // FavoritesListLoader fetches the favourites and shows the map itself, and it needs a
        // StandardActivity.
        new FavoritesListLoader((StandardActivity) activity).loadFavoriteStations();
    }

    public void openStationList(boolean nearMe) {
        openNearby();
    }

    public void openListScreen(int listType) {
        openNearby();
    }

    public void openMapScreen(int listType) {
        openNearby();
    }

    public void openStationDetails(int stationId) {
        // The callback fetches the station by its id and needs a StandardActivity.
        new StationDetailsDisplayCallback(stationId, (StandardActivity) activity).loadStation();
    }

    public void openScreen(int cityId, int stateId) {
        openNearby();
    }

    /**
     * The map on the route's waypoints, as RouteSearchScreen puts them in the bundle.
     */
    public void search(Bundle waypoints) {
        Intent intent = new Intent(activity, RoutingMapScreen.class);
        // Copies every entry of the bundle into the intent, so RoutingMapScreen reads the same
        // keys that RouteSearchScreen wrote.
        intent.putExtras(waypoints);
        activity.startActivity(intent);
    }

    public void searchLocation(double latitude, double longitude, int zoom, float radius, boolean nearMe) {
        // The coordinates become strings because showMap sends the centre as string extras; for
        // example, 40.5 becomes "40.5".
        showMap(String.valueOf(latitude), String.valueOf(longitude), zoom, null, nearMe);
    }

    public void showMap(String latitude, String longitude, int zoom, ArrayList<?> stations, boolean nearMe) {
        Intent intent = new Intent(activity, DynamicMapScreen.class);
        // The centre goes as strings and the zoom as an int. The stations list only feeds the
        // bounds.
        intent.putExtra("center_latitude", latitude);
        intent.putExtra("center_longitude", longitude);
        intent.putExtra("zoom", zoom);
        // With two stations or more, the map fits its camera to their box: south, west, north, east.
        if (stations != null && stations.size() > 1) {
            // Starts from an inverted box so the first station sets every side. For stations at
            // (40,-75) and (41,-74), the box becomes {40,-75,40,-75} after the first and
            // {40,-75,41,-74} after the second.
            double[] box = {90, 180, -90, -180};
            for (Object station : stations) {
                // Every element must be a StationDetailsPayload, or this cast throws
                // ClassCastException.
                StationDetailsPayload details = (StationDetailsPayload) station;
                box = new double[]{Math.min(box[0], details.getLatitude()), Math.min(box[1], details.getLongitude()),
                        Math.max(box[2], details.getLatitude()), Math.max(box[3], details.getLongitude())};
            }
            intent.putExtra("bounds", box);
        }
        activity.startActivity(intent);
    }

    public void showStationDetails(StationDetailsPayload station) {
        // Uses zoom 15 and no list, so the map centres on this one station without bounds.
        showMap(String.valueOf(station.getLatitude()), String.valueOf(station.getLongitude()), 15, null, false);
    }

    public void showStationSummary(StationDetailsPayload station) {
        showStationDetails(station);
    }

    /**
     * The map on all the stations of the list.
     */
    public void showStationList(StationListPayload stations) {
        // A null or empty list falls back to the map around the last location.
        if (stations.getStations() != null && !stations.getStations().isEmpty()) {
            StationDetailsPayload first = stations.getStations().get(0);
            // The first station is the centre. The list is copied because showMap takes an
            // ArrayList, and with two or more stations the map fits their bounds.
            showMap(String.valueOf(first.getLatitude()), String.valueOf(first.getLongitude()), 15, new ArrayList<>(stations.getStations()), false);
        } else {
            openNearby();
        }
    }

    // Outside apps and pages

    public void showDirections(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // The coordinates are joined by string concatenation: from 40.0,-75.0 to 41.0,-74.0 gives
        // saddr=40.0,-75.0&daddr=41.0,-74.0. A device without a handler for the URI only logs.
        Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + fromLatitude + "," + fromLongitude
                + "&daddr=" + toLatitude + "," + toLongitude);
        startSafely(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    public void openStreetView(double latitude, double longitude) {
        // If nothing handles the streetview scheme, startSafely logs the
        // ActivityNotFoundException.
        Uri uri = Uri.parse("google.streetview:cbll=" + latitude + "," + longitude);
        startSafely(activity, new Intent(Intent.ACTION_VIEW, uri));
    }

    public void openPermissionSettings(Activity caller) {
        // Opens the system details page for the caller's own package, where the app's permissions
        // can be granted.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", caller.getPackageName(), null));
        startSafely(caller, intent);
    }

    public void openAbout(Activity caller) {
        // The URL comes from the app config, and the page is titled about.
        openPage(caller, GBApplication.getInstance().getConfig().getAboutUrl(), "about");
    }

    /**
     * The target is a URL; it opens in the app that handles it.
     */
    public void open(String target) {
        // An empty target does nothing. A URI that no app handles is logged by startSafely.
        if (!StringUtils.isEmpty(target)) {
            startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        }
    }

    /**
     * The app link when an app handles it, else the fallback page.
     */
    public void openDeepLink(String appUri, String fallbackUrl) {
        // String.valueOf turns a null appUri into the text "null", so Uri.parse always gets a
        // string. The null check below still sends that case to the fallback.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(appUri)));
        // resolveActivity returns null when no installed app handles the link, and then the
        // fallback goes through open, which skips an empty URL.
        if (appUri != null && intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            open(fallbackUrl);
        }
    }

    public void openWebPage(String url, String title) {
        openPage(activity, url, title);
    }

    public void openWebView(WebViewConfig config) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // Uses request code 0, the same code that openSocialMediaGrant uses.
        intent.putExtra("webview_config", config);
        // A social network grant page answers with result 45646511.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The grant page of a social network, for this device and gas network as CheckInScreen opens
     * it; WebViewActivity answers with result 45646511.
     */
    public void openSocialMediaGrant(String url, int socialMediaId) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The parameters begin with "?", so url must not already carry a query of its own.
        intent.putExtra("url", url + "?device_id=" + GBApplication.getInstance().getFlowManager().getDeviceId(activity)
                + "&device_type_id=" + activity.getString(R.string.device_type)
                + "&gas_network_id=" + GBApplication.getInstance().getConfig().getGasNetworkId()
                + "&social_network=" + socialMediaId);
        // The network id also goes as its own extra, besides being in the URL.
        intent.putExtra("social_media_id", socialMediaId);
        activity.startActivityForResult(intent, 0);
    }

    public void openCampaign(String campaignGuid) {
        // The GUID is appended directly to the configured campaign URL, with no separator added.
        openPage(activity, GBApplication.getInstance().getConfig().getCampaignUrl() + campaignGuid, "campaign");
    }

    /**
     * The campaign's page; the server marks the campaign's message opened.
     */
    public void openCampaign(String campaignGuid, int messageId, Activity caller, int brandId) {
        // The campaign is marked opened before the page starts. This overload needs caller to be a
        // StandardActivity.
        new PromotionsLoader((StandardActivity) caller).markCampaignOpened(campaignGuid, messageId);
        openPage(caller, GBApplication.getInstance().getConfig().getCampaignUrl() + campaignGuid, "campaign");
    }

    /**
     * Looks the promotion up and opens it.
     */
    public void openPromoDetails(String campaignGuid, int promoId, Activity caller, int brandId) {
        // The loader finds the promotion by GUID and id, then opens it. caller must be a
        // StandardActivity.
        new PromotionsLoader((StandardActivity) caller).loadPromotion(campaignGuid, promoId);
    }

    /**
     * Static, so both the static and the instance entry points open in-app pages the same way:
     * WebViewActivity with url and title extras.
     */
    private static void openPage(Activity caller, String url, String title) {
        Intent intent = new Intent(caller, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        caller.startActivity(intent);
    }

    private void start(Class<? extends Activity> screen) {
        // Always starts from the navigator's activity, with no extras and no flags.
        activity.startActivity(new Intent(activity, screen));
    }

    private static void startSafely(Activity caller, Intent intent) {
        // Only ActivityNotFoundException is caught, so a device with no app for the intent logs
        // instead of crashing. Any other exception still propagates.
        try {
            caller.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logError("ActivityNavigator", e.getMessage());
        }
    }
}
