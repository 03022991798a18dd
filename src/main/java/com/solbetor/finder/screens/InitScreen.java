/*
 * Launch screen that shows a splash layout while a StartupCoordinator runs the startup flow on a
 * background thread. buildContent checks two cases first: a matching deep-link intent just closes
 * the screen, and a "start messages" extra while the main screen is running opens messages and
 * closes. In every other case it clears the flow manager's exiting flag, shows the splash and
 * starts the flow. Screens launched during startup report back through onActivityResult, which
 * either hands the result to the coordinator, resumes the coordinator or closes this screen. Every
 * exit goes through finish, which clears the account session and dismisses the coordinator's
 * dialog.
 */
package com.solbetor.finder.screens;

import StyledViewObjects.StyledFrameLayout;
import StyledViewObjects.StyledRelativeLayout;
import StyledViewObjects.StyledViewStyler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.startup.StartupCoordinator;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.ui.components.ColoredProgressBar;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.ViewFader;
import com.solbetor.finder.util.session.AccountSession;

public class InitScreen extends StandardActivity implements StartupCoordinator.PartialFlowListener {
	/**
	 * Stays null until the background thread or onActivityResult creates it, so finish and onPause
	 * both check it before use.
	 */
	private StartupCoordinator dataLoader;
	/**
	 * Set by setupLoadingScreen and later used by loadBackgroundImage, so those two must run in
	 * that order.
	 */
	private StyledFrameLayout loadingScreen;

	@Override
	protected void prepareData(Bundle savedInstanceState) {
		handler = new Handler();
		refreshing = true;
	}

	@Override
	protected boolean shouldRefreshLocation() {
		return false;
	}

	@Override
	protected void buildContent(Bundle savedInstanceState) {
		// The deep-link check comes first, so a matching view intent never shows the splash or
		// starts the flow.
		if (!handleDeepLink()) {
            if (shouldOpenMessages()) {
                new ActivityNavigator(this).openMessages();
                finish();
            } else {
                getGbApplication().getFlowManager().exiting = false;
                resetToolbarMenu();
                showSplashLayout();
                startFlowInBackground();
            }
		}
	}

	private boolean handleDeepLink() {
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri url = intent.getData();
		// Null action or data short-circuits before any equals call. Only an ACTION_VIEW intent
		// whose data string exactly equals the configured deep-link URL closes the screen; any
		// other action or URL falls through to the normal start.
		if (action != null
				&& url != null
				&& action.equals(Intent.ACTION_VIEW)
				&& url.toString()
						.equals(getAppConfig().getDeepLinkUrl())) {
			finish();
			return true;
		}
		return false;
	}

	private void startFlowInBackground() {
		// Running the flow on its own thread keeps startFlow off the UI thread; the dataLoader
		// field is also assigned on that thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				createDataLoader();
				dataLoader.startFlow();
			}
		}).start();
	}

	@Override
	protected boolean isLocationEnabled() {
		return false;
	}

	@Override
	protected void onContentReady() {

	}

	private void createDataLoader() {
		dataLoader = new StartupCoordinator(this, extras, this);
	}

    /**
     * setContentView must come before the findViewById calls in the helpers that follow.
     */
    private void showSplashLayout() {
        setContentView(R.layout.initial_screen);
        setupLoadingScreen();
        setupProgressBar();
        centerProgressLayout();
        loadBackgroundImage();
    }

    private void setupLoadingScreen() {
        loadingScreen = (StyledFrameLayout) findViewById(R.id.main_loading_screen);
        // When progress is hidden, the progress layout is detached from the loading frame.
        if (ViewFactory.isProgressHidden())
            loadingScreen.removeView(findViewById(R.id.main_init_progress_layout));
        loadingScreen.setWillNotDraw(false);
        loadingScreen.setStyleId("Init");
        StyledViewStyler.applyStyle(loadingScreen);
    }

    private void setupProgressBar() {
        ColoredProgressBar progressBar = (ColoredProgressBar) findViewById(R.id.dialog_loading_progress);
        progressBar.setColor(getGbApplication().getConfig().getProgressBarColor());
        if (ViewFactory.isProgressHidden())
            progressBar.setVisibility(View.GONE);
    }

    private void centerProgressLayout() {
        StyledRelativeLayout progressLayout = (StyledRelativeLayout) findViewById(R.id.main_init_progress_layout);
        progressLayout.setStyleId("progress_dialog");
        StyledViewStyler.applyStyle(progressLayout);
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which turns centering on, and 0 removes the bottom alignment
        // rule. A NullPointerException here is logged, and the layout keeps its inflated position.
        try {
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } catch (NullPointerException e) {
            Logger.logError(getClass().getSimpleName(), e.getMessage());
        }
    }

    private void loadBackgroundImage() {
        Drawable icon = getGbApplication().getImageCache()
                .loadDrawable(R.drawable.init_bck,
                        Bitmap.Config.RGB_565,
                        this);
        // The background is replaced only when the drawable loads and is at least 11 pixels tall;
        // otherwise the layout keeps its own background.
        int minImageHeight = 11;
        if ((icon != null) && (icon.getIntrinsicHeight() >= minImageHeight))
            loadingScreen.setBackgroundDrawable(icon);
    }

	@Override
	public int getMenuResId() {
		return -2;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result can arrive before the background thread has created the coordinator, so one is
		// created here before it is used.
		if (dataLoader == null)
			createDataLoader();
		// Request codes 1, 2 and 9000 (Play Services) go to the coordinator. Result 13 (set by
		// LimitedFunctionalityScreen on finish) resumes the flow, and request 65000 closes this
		// screen.
		if (requestCode == 1 || requestCode == 2 || requestCode == 9000)
			dataLoader.onActivityResult(requestCode, resultCode, data);
		else if (resultCode == 13)
			dataLoader.resume();
		else if (requestCode == 65000)
			finish();
	}

	@Override
	protected String getScreenTitle() {
		return "Init";
	}

	@Override
	public void finish() {
		// Runs on every exit path, including the deep link, opening messages, back press and
		// onPartialFlow.
		AccountSession.clear();
		if (dataLoader != null)
			dataLoader.dismissDialog();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}

    private void exitApp() {
		// The exiting flag is set before finish so it is already in place when the screen closes.
		getGbApplication().getFlowManager().exiting = true;
		finish();
	}

    private boolean shouldOpenMessages() {
		// Example: with extras holding "start messages" = true, MainScreen.isRunning true and no
		// active input method, messages open; if any of these fails, the normal startup runs.
		return extras != null
				&& extras.getBoolean("start messages", false)
				&& MainScreen.isRunning && !inputMethodManager.isActive();
	}

	@Override
	public String getStyleId() {
		return "InitScreen";
	}

	@Override
	public void onPartialFlow() {
		finish();
	}

	@Override
	protected boolean restoreFromSavedState(Bundle savedState) {
		return false;
	}

	@Override
	protected boolean hasNavigation() {
		return false;
	}
	@Override
    protected void onPause() {
        ViewFader.onActivityPaused(this);
        super.onPause();
		if (dataLoader != null) {
			boolean hasPendingDialog = dataLoader.hasPendingDialog();
			boolean isLaunchDialogShowing = dataLoader.isLaunchDialogShowing();
			// A pending launch is cancelled on pause whenever the coordinator has a dialog pending
			// or showing.
			if (hasPendingDialog || isLaunchDialogShowing)
				ActivityNavigator.cancelPendingLaunch();
		}
	}
}
