/*
 * Runs the home screen: it builds a screen layout inside the inherited content layout, places one
 * home fragment in it, chosen by the configured home layout type, and, when search is enabled,
 * puts a search panel in the action bar. prepareData creates the tracker, rate prompt and
 * refresher and records the intent id. buildContent assembles the layout, shows any configured
 * warning and clears firstRun. The refresher is started in onResume and stopped in onPause, and
 * onStart refreshes the fragment or tries to place one. Message counts move in a loop: an
 * EmptyHolderFour event starts a count call, onSuccess posts a count response for request id
 * 8797881 as a MessageCountHolder on the event bus, and onEvent for that holder tells the home
 * fragment the count changed.
 */
package com.solbetor.finder.screens.home;

import StyledViewObjects.StyledViewStyler;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.models.map.events.MessageCountHolder;
import com.solbetor.finder.models.map.events.EmptyHolderFour;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.MessagesCountPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.MessagesCountResponse;
import com.solbetor.finder.fragments.HomeFragment;
import com.solbetor.finder.fragments.HomeGridFragment;
import com.solbetor.finder.fragments.HomeSlidesFragment;
import com.solbetor.finder.helpers.AppTrackerHelper;
import com.solbetor.finder.helpers.RatePrompt;
import com.solbetor.finder.helpers.refresh.ScheduledRefresher;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.MapEventListener;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.messages.MessagesCountCall;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.SearchPanel;
import com.solbetor.finder.util.KeyboardUtils;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.ViewUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainScreen extends StandardActivity implements ResponseListener, MapEventListener {

    /**
     * Public and static, so its value is shared by every instance of this activity; buildContent
     * sets it to false, and nothing in this class sets it back to true.
     */
    public static boolean firstRun = true;
    /**
     * Assigned in prepareData; onCreate and onResume dereference it without a null check.
     */
    private AppTrackerHelper sessionManager;
    /**
     * Holds -1 until prepareData stores the id reported by ScreenUtils; onNewIntent compares
     * against it.
     */
    private int lastIntentId = -1;
    private RatePrompt ratePrompt;
    private ScheduledRefresher refresher;
    /**
     * The fragment that addFragment placed, either newly added or found already in the container.
     * It is null until one is placed, and every method that forwards to it checks for null first.
     */
    private HomeFragment homeFragment;
    /**
     * Set to true in prepareData and to false in finish; being static, it describes the class, not
     * one instance.
     */
    public static boolean isRunning = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // sessionManager is only assigned in prepareData(), so this call depends on prepareData()
        // having already run inside super.onCreate().
        sessionManager.initTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionManager.recordSession();
        // start, not resume: a report cancels the timers, and only start schedules them again.
        refresher.start();
        enableButtons();
        // screenController comes from the superclass and is checked for null before the resume is
        // forwarded to it.
        if (screenController != null) {
            screenController.onResume();
        }
    }

    @Override
    public void onPause() {
        // A snackbar helper exists only when createSearchPanel found search enabled and an action bar,
        // so the keyboard is hidden only in that case.
        if( getSearchPanel() != null ) {
            KeyboardUtils.hideKeyboard(
                    this,
                    getSearchPanel().getAutoCompleteTextView().getApplicationWindowToken()
            );
        }
        // Pairs with refresher.start() in onResume, and runs before super.onPause.
        refresher.stop();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    public void onNewIntent( Intent intent ) {
        // The intent reaches super only when the id ScreenUtils reports differs from the one
        // recorded in prepareData(). An equal id drops the intent.
        if( ScreenUtils.getIntentId(this) != lastIntentId ) {
            super.onNewIntent( intent );
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fragment that is already placed is only refreshed. When none is placed yet,
        // addHomeFragment tries again, which does nothing while screenLayout is null.
        if( homeFragment != null ) {
            homeFragment.refreshContent();
        } else {
            addHomeFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduleIdleCheck();

        // The reload flag is cleared before the restart, so the next destroy does not repeat it.
        // ActivityNavigator.startWithDelay is then called with a delay argument of 1000.
        if (getGbApplication().getFlowManager().reloadRequested) {
            getGbApplication().getFlowManager().reloadRequested = false;
            ActivityNavigator.startWithDelay(1000, this);
        }
    }

    @Override
    protected void prepareData( Bundle bundle ) {
        isRunning = true;
        sessionManager = new AppTrackerHelper(this);
        // Recorded once here, so that later intents carrying the same id are dropped by
        // onNewIntent.
        lastIntentId = ScreenUtils.getIntentId(this);
        ratePrompt = new RatePrompt(this);
        refresher = new ScheduledRefresher(this);
    }

    @Override
    protected void buildContent( Bundle bundle ) {
        buildLayout();

        ViewUtils.requestFocusTouch(getToolbar());
        ViewUtils.requestFocusTouch(screenLayout);

        // Display Warning Message, if any.
        showWarning( getAppConfig().getWarningMessage() );

        ratePrompt.maybeShowRatePrompt();

        firstRun = false;
    }

    /**
     * Order matters. createScreenLayout creates screenLayout, attachScreenLayout attaches it, and
     * addHomeFragment adds the fragment into screenLayout's id. createSearchPanel creates the
     * snackbar helper that styleSearchPanel styles.
     */
    private void buildLayout() {
        createScreenLayout();
        attachScreenLayout();
        addHomeFragment();
        createSearchPanel();
        setupActionBar();
        styleSearchPanel();
    }

    private void createScreenLayout() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT);

        // The layout fills its parent in both directions. The fixed id R.id.top_layout_id is the
        // container that addFragment both searches and adds into, so a fragment restored into that
        // id is found again.
        screenLayout = ViewFactory.createLayout(false, getStyleId(), brandId, contentLayout, params, this);
        screenLayout.setId( R.id.top_layout_id );
    }

    private void attachScreenLayout() {
        // Clearing contentLayout first means a second build replaces the screen layout instead of
        // stacking another one.
        contentLayout.removeAllViews();
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.addView( screenLayout );

        // The content view is the controller's layout, not contentLayout itself, and
        // screenController is used here without the null check that onResume applies.
        setContentView( screenController.getLayout() );
    }

    /**
     * Handle the restoration of a home page.
     */
    private void addHomeFragment() {

        // Type 1 gives the grid fragment and type 2 the slides fragment. Any other value, for
        // example 0 or 3, also gives the grid fragment and shows an error message.
        if(getGbApplication().getConfig().getHomeLayoutType() == 1 )
        {
            addHomeGridFragment();
        }
        else if( getGbApplication().getConfig().getHomeLayoutType() == 2 )
        {
            addHomeSlidesFragment();
        }
        // supply a default in case there is an error with config
        else
        {
            addHomeGridFragment();
            DialogUtils.showMessage(this, "Error: This home page is not supported");
        }
    }

    private void addHomeGridFragment() {
        addFragment(new HomeGridFragment(), "HomeGridFragment");
    }

    private void addHomeSlidesFragment() {
        addFragment(new HomeSlidesFragment(), "HomeSlidesFragment");
    }

    /**
     * Does nothing while screenLayout is null and leaves homeFragment unchanged. If the container
     * already holds a HomeFragment, that one is kept and the passed fragment is dropped. For
     * example, a grid fragment requested over a restored slides fragment leaves the slides
     * fragment in place.
     */
    private void addFragment( HomeFragment fragment, String name ) {

        if( screenLayout != null ) {
            // A fragment restored from saved state already sits in the container, so it is reused.
            Fragment existing = getSupportFragmentManager().findFragmentById( screenLayout.getId() );
            if( existing instanceof HomeFragment ) {
                homeFragment = (HomeFragment) existing;
                return;
            }

            // commit schedules the transaction, yet homeFragment refers to the new fragment at
            // once.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add( screenLayout.getId(), fragment, name );
            ft.commit();

            homeFragment = fragment;
        }
    }

    private void createSearchPanel() {
        ActionBar toolbar = getSupportActionBar();

        // The panel needs both search enabled in the config and an action bar. Otherwise no panel
        // is set here, and styleSearchPanel then skips its styling.
        if( application.getConfig().isSearchEnabled()
                && toolbar != null) {
            setSearchPanel(SearchPanel.create(
                    null,
                    getBrandId(),
                    this,
                    this)
            );

            // Anchor the snackbar right to the toolbar within a margin.
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.rightMargin = ViewFactory.dpToPixels(8.0);

            toolbar.setCustomView(getSearchPanel(), params);
        }
    }

    /**
     * Setup the toolbar.
     *
     */
    private void setupActionBar() {
        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            // Options start as title plus home. Search adds the custom view, which holds the
            // panel, and blanks the title. Home-up adds the up arrow, or else explicitly turns it
            // off. setDisplayOptions then replaces every display flag with currentOptions.
            int currentOptions = ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME;

            if (application.getConfig().isSearchEnabled()) {
                bar.setTitle("");
                currentOptions |= ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME;
            }

            if (application.getConfig().isHomeUpEnabled()) {
                currentOptions |= ActionBar.DISPLAY_HOME_AS_UP;
            } else {
                bar.setDisplayHomeAsUpEnabled(false);
            }

            if (getSupportActionBar() != null) {
                bar.setDisplayOptions(currentOptions);
                bar.show();
            }
        }
    }

    private void styleSearchPanel() {

        if (getSearchPanel() != null) {
            // Applies the "searchback" style to the panel, then hides its near-me button.
            getSearchPanel().setStyleId("searchback");
            StyledViewStyler.applyStyle(getSearchPanel());
            ViewUtils.gone(getSearchPanel().getNearMeButton());
        }
    }

    @Override
    public void onSuccess( int requestId, BaseResponse<? extends BasePayload> response ) {

        // Only request id 8797881 is handled here, and its response is cast to
        // MessagesCountResponse, so that id must carry that type. Every id, handled or not, then
        // reaches super.onSuccess.
        switch ( requestId ) {
            case 8797881: {

                MessagesCountPayload mailPayload = ((MessagesCountResponse)response).getPayload();
                // Posted to the default EventBus, where handlers of MessageCountHolder, such as
                // onEvent in this class, can receive it.
                de.greenrobot.event.EventBus.getDefault().post( new MessageCountHolder( mailPayload.getMessageCount(), this) );

                break;
            }
        }

        super.onSuccess( requestId, response );
    }

    /**
     * Handle a view being clicked.
     *
     * @param view The view being clicked.
     *
     * @return True if the click was handled otherwise false.
     */
    @Override
    protected boolean handleViewClick( View view ) {
        boolean handled = false;

        // Clicks on the slide view go to the home fragment when one exists. Every other click, and
        // a slide click while no fragment is placed, goes to super.
        if( view.getId() == R.id.slide_view_id && homeFragment != null ) {
            handled = homeFragment.handleViewClick( view );
        } else {
            handled = super.handleViewClick( view );
        }

        return handled;
    }

    public void validateConfig() {
        // Validate the config.
        if( !getGbApplication().getConfig().valid ) {
            DialogUtils.showMessage(this, "mainscreen|system_error",
                    getGbApplication().getConfig().getErrorDetail());

            finish();
        }
    }

    private void showWarning(final String warningMessage) {
        // The dialog is queued on getHandler() rather than created inline, so it appears when that
        // handler runs the Runnable, not during the build.
        if (!StringUtils.isEmpty(warningMessage)) {

            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DialogFactory.createTitledDismissDialog("Warning", warningMessage, MainScreen.this);
                }
            });
        }
    }

    @Override
    public void onEvent( MessageCountHolder holder ) {
        // super.onEvent runs first, and then the fragment, if any, is told that the count changed.
        super.onEvent(holder);
        if( homeFragment != null ) {
            homeFragment.onMessageCountChanged();
        }
    }

    public void onEvent( EmptyHolderFour event ) {
        // The event's contents are not read; each such event starts a new MessagesCountCall.
        requestMessageCount();
    }

    private void requestMessageCount() {
        new MessagesCountCall(this, this).start();
    }

    @Override
    public String getStyleId() {
        return "MainScreen";
    }

    @Override
    public int getMenuResId() {

        // Type 2 selects the slides menu. Every other type, including unsupported ones, gets the
        // main menu.
        int resId = R.menu.main_screen_menu;

        if( getGbApplication().getConfig().getHomeLayoutType() == 2 ) {
            resId = R.menu.main_screen_menu_slides;
        }

        return resId;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        // Only menu_refresh goes to the fragment, and only when a fragment exists, with the
        // fragment's result returned as is. Every other item goes to super.
        if( homeFragment != null ) {
            switch( item.getItemId() ) {
                case R.id.menu_refresh:
                    return homeFragment.onOptionsItemSelected( item );
            }
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void finish() {
        // The stored delay is reset to 0 only when the flow manager is exiting. The exiting flag
        // is then cleared in every case, and isRunning is set to false before super.finish.
        if (getGbApplication().getFlowManager().exiting) {
            appPreferences.setDelay(0L);
        }

        getGbApplication().getFlowManager().exiting = false;
        isRunning = false;

        super.finish();
    }

    @Override
    public int getLoadingStyle() {
        return 18;
    }

    @Override
    protected String getScreenTitle() {
        // Test builds get a fixed title. Otherwise the title is the fragment's title, or "Home
        // Slides" while no fragment is placed.
        return ViewFactory.isTestBuild() ? "ESPRESSO_TESTABLE_BUILD_TYPE" :
                homeFragment != null ? homeFragment.getTitle() : "Home Slides";
    }
}
