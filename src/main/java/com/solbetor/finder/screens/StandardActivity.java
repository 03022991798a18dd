/*
 * Base activity that every screen extends, running one fixed start-up order. onCreate sets up the
 * shared services, calls prepareData, builds the layout (rootLayout, then contentLayout, then
 * screenLayout, then scrollView) and calls buildContent; onPostCreate calls onViewsCreated and
 * then onContentReady. Screens restored without init data send the app back to the first screen
 * and skip all view work. The flow manager state is shared across screens and lives on the
 * application. It holds the exit flag, init response, loyalty flags, message count and last
 * interaction time. A single buttonsEnabled flag blocks double clicks until a query result, a
 * dialog or a resume turns it back on.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledViewStyler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AnalyticsTracker;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.callbacks.ScreenActionHandler;
import com.solbetor.finder.entities.messages.MessageCount;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.events.app.scan.ScanEvent;
import com.solbetor.finder.interfaces.BitmapProvider;
import com.solbetor.finder.interfaces.LocationCallback;
import com.solbetor.finder.interfaces.PermissionCallback;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.models.map.events.MenuItemList;
import com.solbetor.finder.models.map.events.MessageCountHolder;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.startup.InitPresenter;
import com.solbetor.finder.ui.SearchPanel;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.util.LocationUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.MenuThemeUtils;
import com.solbetor.finder.util.PhotoUtils;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen. onCreate wires the shared services, calls prepareData with the intent
 * extras, builds the screen layout and calls buildContent; onPostCreate then calls onViewsCreated
 * and onContentReady. Query results, clicks, permission answers and message counts reach this
 * class first, and screens extend them.
 */
public abstract class StandardActivity extends AppCompatActivity implements View.OnClickListener,
        ResponseListener, BitmapProvider {

    /**
     * Cast in onCreate, which assumes the app's Application class is GBApplication; the flow
     * manager read through it is shared by all screens.
     */
    protected GBApplication application;
    /**
     * Both activity and context are set to this in onCreate, so inner classes and callbacks can
     * reach the screen.
     */
    protected StandardActivity activity;
    protected Context context;
    /**
     * Created in onCreate, which runs on the main thread, so it posts to the UI thread unless
     * setHandler replaces it.
     */
    protected Handler handler;
    /**
     * Null when the intent carries no extras; every hook gets this value unchanged.
     */
    protected Bundle extras;
    /**
     * Set by a screen while it loads its first data.
     */
    protected boolean refreshing;
    /**
     * Read from the app settings at creation and replaced only by onBrandChanged.
     */
    protected int brandId;
    protected LinearLayout screenLayout;
    /**
     * Created by the ScreenController constructor, not here, so it exists only after
     * buildScreenLayout has begun.
     */
    protected LinearLayout contentLayout;
    /**
     * The outermost layout of the screen, holding contentLayout.
     */
    protected LinearLayout rootLayout;
    /**
     * The one area where screens place their content; fillViewport lets short content stretch to
     * the full height.
     */
    protected ScrollView scrollView;
    protected ScreenController screenController;
    protected InputMethodManager inputMethodManager;
    protected Preferences appPreferences;
    protected ScreenActionHandler actionHandler;
    protected AnalyticsTracker analyticsTracker;
    protected DisplayMetrics displayMetrics;
    protected Resources resources;
    protected AppSettings appSettings;
    /**
     * The application's shared RequestQueue, used for cached bitmaps and the preloaded background.
     */
    protected RequestQueue imageCache;
    /**
     * Set once back has been confirmed, so the next back press closes the screen.
     */
    protected boolean backConfirmed;
    protected InitPresenter initTask;

    private SearchPanel searchPanel;
    private MaterialDialog loadingDialog;
    private MaterialDialog messageDialog;
    private LocationCallback locationCallback;
    private PermissionCallback permissionCallback;
    /**
     * Starts true. logAndDisableButtons clears it, and enableButtons sets it again on resume, on
     * query results and on error or message dialogs.
     */
    private boolean buttonsEnabled = true;

    // Request codes of the permission prompts: 5 location (LocationUtils), 6 camera (PhotoUtils)
    private static final int LOCATION_PERMISSION_REQUEST = 5;
    private static final int CAMERA_PERMISSION_REQUEST = 6;

    /**
     * The style id of the screen's views; by default the class name.
     */
    public String getStyleId() {
        // For example, a SlidesScreen gets the style id "SlidesScreen"; buildScreenLayout applies
        // it to screenLayout.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (GBApplication) getApplication();
        activity = this;
        context = this;
        handler = new Handler();
        resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        appSettings = application.getConfig();
        appPreferences = new Preferences(this);
        analyticsTracker = application.getAnalytics();
        imageCache = application.getImageCache();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The handler gets this screen, so view clicks and sidebar actions run against it.
        actionHandler = new ScreenActionHandler(this);
        brandId = appSettings.getBrandId();
        extras = getIntent().getExtras();

        // Runs before the restore check and before any view exists, so overrides must not touch
        // views.
        prepareData(extras);
        // A screen restored after the process was killed has lost the init data, so the app is
        // started again from the first screen.
        if (savedInstanceState != null && !hasInitPayload() && restoreFromSavedState(savedInstanceState)) {
            new ActivityNavigator(this).restartApp(false);
            finish();
            // Returning here skips the layout, buildContent and the EventBus registration;
            // onPostCreate and onDestroy check for that state.
            return;
        }
        // Must come before buildContent, because screens add their views to scrollView, which is
        // created here.
        buildScreenLayout();
        // Before buildContent, so that a screen can set its own action bar options there.
        if (hasNavigation() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        buildContent(extras);
        // Registered last, so onEvent(MessageCountHolder) is not delivered before the content is
        // built.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A screen that finished in onCreate has no views, so the hooks that use them are skipped.
        if (!isFinishing()) {
            onViewsCreated(extras);
            onContentReady();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen above asked to leave (More's refresh, back on the limited screen): this one
        // closes too.
        if (application.getFlowManager().exiting) {
            // finish does not end this method: button reset, screen tracking and location
            // connection still run afterwards.
            finish();
        }
        // A click that opened another screen left the buttons off.
        enableButtons();
        if (analyticsTracker != null) {
            analyticsTracker.trackScreenView(getScreenTitle());
        }
        // Both hooks default to true, so by default every resume connects the shared API client.
        if (shouldRefreshLocation() && isLocationEnabled()) {
            application.connectApiClient();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes, so the loading dialog does not outlive the activity.
        dismissDialog();
        // Guarded because an activity that left onCreate early never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Builds screenController's layout: contentLayout holding screenLayout, which holds
     * scrollView. screenLayout carries the screen's style only when usesScreenLayout is true.
     */
    private void buildScreenLayout() {
        // The constructor creates rootLayout and contentLayout; the addView below needs
        // contentLayout to exist.
        screenController = new ScreenController();
        if (usesScreenLayout()) {
            StyledLinearLayout styledLayout = new StyledLinearLayout(this);
            styledLayout.setStyleId(getStyleId());
            // The style is applied after setStyleId, because the styler reads the id from the
            // view.
            StyledViewStyler.applyStyle(styledLayout);
            screenLayout = styledLayout;
        } else {
            screenLayout = new LinearLayout(this);
        }
        screenLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        // -1 is MATCH_PARENT; a weight of 1.0 gives the scroll view all the height left in
        // screenLayout.
        screenLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -1, 1.0F));
        contentLayout.addView(screenLayout, new LinearLayout.LayoutParams(-1, -1));
        // The content view is the controller's outer layout, rootLayout, and not screenLayout.
        setContentView(screenController.getLayout());
    }

    // Hooks. Each runs with the intent extras as its bundle.

    /**
     * Reads the extras and sets up data before any view is built.
     */
    protected void prepareData(Bundle bundle) {
    }

    /**
     * Builds the screen's views.
     */
    protected void buildContent(Bundle bundle) {
    }

    /**
     * Runs from onPostCreate, once the views exist.
     */
    protected void onViewsCreated(Bundle bundle) {
    }

    /**
     * Runs after onViewsCreated.
     */
    protected void onContentReady() {
    }

    /**
     * Whether a screen restored without init data sends the app back to the first screen.
     */
    protected boolean restoreFromSavedState(Bundle savedState) {
        // Overrides return false to let a screen stay after a restore without init data.
        return true;
    }

    /**
     * Whether each resume connects the location client again.
     */
    protected boolean shouldRefreshLocation() {
        return true;
    }

    /**
     * Whether the screen uses location at all.
     */
    protected boolean isLocationEnabled() {
        return true;
    }

    /**
     * Whether the action bar shows the up button.
     */
    protected boolean hasNavigation() {
        return true;
    }

    /**
     * Whether screenLayout is styled with the screen's style id.
     */
    protected boolean usesScreenLayout() {
        return true;
    }

    /**
     * Whether leaving would drop something the user has entered or redeemed, so back asks first.
     */
    public boolean isFinishingAllowed() {
        // When true, onBackPressed shows a confirmation dialog instead of leaving at once.
        return false;
    }

    /**
     * The menu of the screen; -2 means none.
     */
    protected int getMenuResId() {
        // Values other than -2 are passed through MenuThemeUtils before they are inflated.
        return -2;
    }

    /**
     * The action id of the screen, as used by ScreenActionHandler.
     */
    public int getLoadingStyle() {
        return -1;
    }

    /**
     * The name the screen is tracked under.
     */
    protected String getScreenTitle() {
        return getClass().getSimpleName();
    }

    public String getAnalyticsName() {
        // Returns getScreenTitle, so screens that rename their title for tracking also change this
        // name.
        return getScreenTitle();
    }

    // Input

    @Override
    public void onClick(View view) {
        // Buttons stay off until the action is done, so a double tap does not run it twice.
        if (areButtonsEnabled()) {
            // Buttons are turned off before the handler runs. A false result turns them back on at
            // once; a true result leaves them off until enableButtons is called.
            logAndDisableButtons(getScreenTitle());
            if (!handleViewClick(view)) {
                enableButtons();
            }
        }
    }

    /**
     * Returns true when the click was handled.
     */
    protected boolean handleViewClick(View view) {
        // Routes the click through ScreenActionHandler; screens override this to handle their own
        // views first.
        return actionHandler.onViewClicked(view);
    }

    /**
     * Opens the screen behind a sidebar entry.
     */
    public boolean showSidebar(View view) {
        // The view's id is used as the action id, so a sidebar entry's id selects the screen to
        // open.
        return actionHandler.handleAction(view.getId(), view);
    }

    /**
     * Runs for the menu_ncr item and does nothing unless a screen overrides it.
     */
    protected void onNcrRequested() {
    }

    /**
     * The user asked to try again; screens that can retry override it.
     */
    public void onRetry() {
    }

    public void enableButtons() {
        buttonsEnabled = true;
    }

    public boolean areButtonsEnabled() {
        return buttonsEnabled;
    }

    public void logAndDisableButtons(String label) {
        // The label and "clicked" are joined with no space, so "SlidesScreen" logs
        // "SlidesScreenclicked".
        Logger.logDebug(getClass().getSimpleName(), label + "clicked");
        buttonsEnabled = false;
    }

    /**
     * Asks before leaving when isFinishingAllowed; once confirmed, back closes the screen.
     */
    @Override
    public void onBackPressed() {
        // With isFinishingAllowed true, the first back press only opens the dialog. Its positive
        // callback sets backConfirmed and finishes, so later presses go straight to the system
        // back.
        if (isFinishingAllowed() && !backConfirmed) {
            DialogFactory.createCallbackDialog(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    backConfirmed = true;
                    finish();
                }
            }, this);
        } else {
            super.onBackPressed();
        }
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId = getMenuResId();
        if (menuResId != -2) {
            // The themed id from MenuThemeUtils is inflated rather than the raw id, so the icons
            // follow the current theme.
            getMenuInflater().inflate(MenuThemeUtils.getThemedMenuId(menuResId), menu);
            styleMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The up button finishes this screen rather than starting its parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.menu_ncr) {
            onNcrRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Items with an icon show it tinted like the screen's text.
     */
    public void styleMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                // mutate keeps the change from reaching other users of the same drawable. Enabled
                // items are fully opaque (255) and disabled ones half opaque (128).
                item.getIcon().mutate().setAlpha(item.isEnabled() ? 255 : 128);
            }
        }
    }

    public void resetToolbarMenu() {
        // Invalidating makes the system call onCreateOptionsMenu again, which inflates and styles
        // the menu afresh.
        supportInvalidateOptionsMenu();
    }

    public void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Tells the sidebar that the given menu entries have changed.
     */
    public void refreshData(MenuItem2.Kind... kinds) {
        // Posted on the default EventBus; calling with no kinds posts an empty list.
        EventBus.getDefault().post(new MenuItemList(Arrays.asList(kinds)));
    }

    /**
     * Sets the brand the screen is styled for.
     */
    public void onBrandChanged(int brandId) {
        this.brandId = brandId;
        // The menu is rebuilt so its icons can follow the new brand.
        refreshMenu();
    }

    public int getBrandId() {
        return brandId;
    }

    public View getToolbar() {
        return findViewById(R.id.action_bar);
    }

    public Context getContext() {
        return context;
    }

    public View getContentView() {
        return scrollView;
    }

    /**
     * The background preloaded at start-up, or null.
     */
    public Drawable getBackgroundImage() {
        // Reads the background held by the shared image cache.
        return imageCache.getBackground();
    }

    public SearchPanel getSearchPanel() {
        return searchPanel;
    }

    public void setSearchPanel(SearchPanel searchPanel) {
        this.searchPanel = searchPanel;
    }

    public ScreenController getScreenController() {
        return screenController;
    }

    // App and config

    public GBApplication getGbApplication() {
        return application;
    }

    public AppSettings getAppConfig() {
        return application.getConfig();
    }

    public boolean hasInitPayload() {
        // True only when both the init response and its payload are non-null, so a response
        // without a payload counts as missing.
        return application.getFlowManager().initResponse != null
                && application.getFlowManager().initResponse.getPayload() != null;
    }

    public InitPayload getInitPayload() {
        // Null whenever hasInitPayload is false, so callers must check for null.
        return hasInitPayload() ? application.getFlowManager().initResponse.getPayload() : null;
    }

    public Preferences getAppPreferences() {
        return appPreferences;
    }

    public ScreenActionHandler getActionHandler() {
        return actionHandler;
    }

    public RequestQueue getImageCache() {
        return imageCache;
    }

    public boolean isLoggedIn() {
        // Read from the shared flow manager, so every screen sees the same login state.
        return application.getFlowManager().loyaltyLoggedIn;
    }

    /**
     * Mode selection is offered only once loyalty is on for the app.
     */
    public boolean canChooseMode() {
        return application.getFlowManager().loyaltyEnabled;
    }

    // Threads

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Records the time of the last user activity, which the session timeout is measured from.
     */
    public void scheduleIdleCheck() {
        // Stored on the shared flow manager, so activity on any screen resets the same clock.
        application.getFlowManager().lastInteractionTime = System.currentTimeMillis();
    }

    // Images

    @Override
    public Bitmap decodeResource(Resources resources, int resId, boolean cached) {
        // With cached true, the bitmap comes through the shared image cache. Otherwise it is
        // decoded from resources on every call.
        if (cached) {
            return imageCache.loadBitmap(resId, this);
        }
        return BitmapFactory.decodeResource(resources, resId);
    }

    public Bitmap decodeBitmap(byte[] data, int offset, int length, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable makes the decoded bitmap editable. offset and length pick the slice of the
        // byte array to decode.
        options.inMutable = mutable;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    // Location and permissions

    /**
     * The last known location, or null. An error type of -9999 asks for no permission prompt.
     */
    public Location getLastLocation(int errorType) {
        return LocationUtils.getCurrentLocation(application.getApiClient(), this, errorType == -9999, errorType,
                application);
    }

    public float getRadius() {
        // The radius comes from the stored preferences, not from the app settings.
        return appPreferences.getLocationRadius();
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the prompt is cancelled, counts as denied; only the first
        // permission's result is read.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Cleared on any answer to the location prompt, whether granted or denied.
            appPreferences.setPermissionRequested(false);
            if (granted) {
                // The API client is connected before the callback, so onLocationReady can read a
                // location.
                application.connectApiClient();
                if (locationCallback != null) {
                    locationCallback.onLocationReady();
                }
            } else {
                showPermissionDenied();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST && !granted) {
            if (permissionCallback != null) {
                permissionCallback.onPermissionDenied();
            }
            PhotoUtils.promptIfNeeded(this);
        }
    }

    public void showPermissionDenied() {
        // The error dialog is looked up by key and given the brand name from the config.
        DialogUtils.showErrorDialog(this, "location_permission_denied", getAppConfig().getBrandName());
    }

    /**
     * The user has blocked the prompt, so the app's settings page is offered instead.
     */
    public void showPermissionSettingsPrompt() {
        MaterialDialog.Builder builder = DialogFactory.createDialogBuilder(this);
        builder.content(DialogFactory.getMessage("permission_settings"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        // The positive button opens this app's permission settings through
                        // ActivityNavigator.
                        new ActivityNavigator(StandardActivity.this).openPermissionSettings(StandardActivity.this);
                    }
                })
                .show();
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Loading and messages

    public void showDefaultDialog() {
        // The cast selects the String overload and passes a null key to showDialog.
        showDialog((String) null);
    }

    /**
     * Shows a progress dialog with the text of the given key; back closes the screen.
     */
    public void showDialog(final String key) {
        // Posted with runOnUiThread, so it may be called from query threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No second dialog is built while one is already showing, so repeated calls do not
                // stack dialogs.
                if (loadingDialog == null || !loadingDialog.isShowing()) {
                    loadingDialog = DialogFactory.createBackKeyDialog(key, StandardActivity.this);
                    // A finishing activity keeps the dialog unshown, but the field still holds it
                    // until dismissDialog clears it.
                    if (!isFinishing()) {
                        loadingDialog.show();
                    }
                }
            }
        });
    }

    public void dismissDialog() {
        if (loadingDialog != null) {
            DialogFactory.dismissQuietly(loadingDialog);
            // Clearing the field makes the next showDialog build a new dialog.
            loadingDialog = null;
        }
    }

    public void showInternetError() {
        DialogUtils.showErrorDialog(this, "internet_error", getAppConfig().getBrandName());
        // Buttons are turned back on, because the failed action will not finish.
        enableButtons();
    }

    public MaterialDialog getMessageDialog() {
        return messageDialog;
    }

    /**
     * Shows the response's message. Dismissing it posts a ScanEvent carrying retry.
     */
    public void showResponseMessage(BaseResponse<? extends BasePayload> response, final boolean retry) {
        // Replaces any earlier reference in messageDialog; the dialog is created by DialogFactory
        // and not shown by this method.
        messageDialog = DialogFactory.createDismissDialog(response.getMessage(), this);
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                enableButtons();
                // Dismissing, by any means, turns the buttons back on and posts the retry flag for
                // ScanEvent subscribers.
                EventBus.getDefault().post(new ScanEvent(retry));
            }
        });
    }

    /**
     * Stores the message count and tells every screen about it.
     */
    protected void publishCount(MessageCount count) {
        // The flow manager receives this screen along with the count.
        application.getFlowManager().publish(count, this);
    }

    public void onEvent(MessageCountHolder holder) {
        // The count is kept on the shared flow manager before the menu is rebuilt, so the menu can
        // show the new count.
        application.getFlowManager().setMessageCount(holder.getMessageCount());
        refreshMenu();
    }

    // Query results

    @Override
    public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
        // Subclasses call super first, so the loading dialog is closed and the buttons work again
        // before their own handling.
        dismissDialog();
        enableButtons();
    }

    @Override
    public void onFailure(int operationId, BaseResponse<? extends BasePayload> response) {
        dismissDialog();
        enableButtons();
    }

    /**
     * The request hash is stale: init runs again from the first screen.
     */
    @Override
    public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
            BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
        dismissDialog();
        enableButtons();
        // FLAG_ACTIVITY_CLEAR_TOP closes any screens above an InitScreen already in the stack;
        // this screen is not finished explicitly.
        Intent intent = new Intent(this, InitScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The screen's frame: the action bar's content area with contentLayout in it.
     */
    public class ScreenController {
        /**
         * The outermost view, also stored as rootLayout; it is what setContentView receives.
         */
        private final LinearLayout layout;
        private SearchPanel searchBar;

        /**
         * Sets the outer class's rootLayout and contentLayout as side effects; buildScreenLayout
         * constructs it first and relies on them.
         */
        ScreenController() {
            layout = new LinearLayout(StandardActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            rootLayout = layout;
            contentLayout = new LinearLayout(StandardActivity.this);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            // A weight of 1.0 lets contentLayout fill the height left in the outer layout.
            layout.addView(contentLayout, new LinearLayout.LayoutParams(-1, -1, 1.0F));
        }

        public View getLayout() {
            return layout;
        }

        /**
         * Null until onResume copies the activity's search panel.
         */
        public SearchPanel getSearchBar() {
            return searchBar;
        }

        public void showProgress() {
            // Uses the activity's default progress dialog.
            showDefaultDialog();
        }

        /**
         * Puts the screen's search field back to its empty state.
         */
        public void onResume() {
            searchBar = getSearchPanel();
            if (searchBar != null) {
                // Only an existing panel is cleared; with no panel set this does nothing.
                searchBar.getAutoCompleteTextView().clear();
            }
        }
    }
}
