/*
 * Runs the first stage of startup for the launching activity and hands control back through
 * StartupView. The constructor applies ConfigCacheWriter to the preferences. start then shows any
 * message from the extras and either opens the birthdate screen with request code 1 or runs the
 * setup steps. The birthdate result returns through onActivityResult: a cancel exits, and any
 * other result runs the setup steps. The setup steps record the launch, adjust cached strings,
 * start tracking, queue background preload actions and finally call restartInit on the view.
 */
package com.solbetor.finder.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.application.RequestQueue;
import com.solbetor.finder.callbacks.StartupView;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.helpers.preload.BlurredBackgroundAction;
import com.solbetor.finder.helpers.preload.DrawerScreenAction;
import com.solbetor.finder.helpers.preload.ImageLoader;
import com.solbetor.finder.helpers.preload.MainScreenAction;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.settings.BirthdateScreen;
import com.solbetor.finder.util.IdentityUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.session.AccountSession;
import com.solbetor.finder.util.storage.PreferenceStore;

public class InitFlow {
    private Preferences settings;
    private ConfigCacheWriter router;
    private StartupView presenter;
    private StandardActivity activity;
    private Bundle extras;
    private GBApplication app;
    private ImageLoader imageLoader;
    /**
     * StartupCoordinator sets this from MainScreen.isRunning before start; it gates both the
     * birthdate prompt and recordSession.
     */
    private boolean firstLaunch = true;
    private String message = "";

    public InitFlow(StartupView presenter, Bundle extras, StandardActivity activity) {
        this.presenter = presenter;
        this.extras = extras;
        this.activity = activity;
        // initState has to run first, because it creates the router and settings used on the next
        // line.
        initState();
        router.apply(settings);
    }

    private void initState() {
        app = GBApplication.getInstance();
        settings = activity.getAppPreferences();
        router = new ConfigCacheWriter();
        imageLoader = new ImageLoader(app.getImageCache());
        if (extras != null) {
            // Left null when the extras hold no message; showMessage treats null as empty.
            message = extras.getString("message");
        }
    }

    public void start() {
        showMessage();
        // Example: with no stored birthdate (-1), firstLaunch true and the setting requiring a
        // birthdate, the birthdate screen opens; if any one of these fails, setup runs directly.
        if (needsBirthdatePrompt() == true) {
            AccountSession.trackBirthdatePrompt();
            openBirthdateScreen(true);
        } else {
            runSetupSteps();
        }
    }

    private void runSetupSteps() {
        // recordSession runs first, so it sees firstLaunch before syncCredentials may clear it.
        recordSession();
        syncCredentials();
        initTracking();
        setupRequests();
        // Hands control back to the view; StartupCoordinator answers by starting its
        // InitPresenter.
        presenter.restartInit();
    }

    private void recordSession() {
        if (firstLaunch) {
            settings.recordLaunch();
            settings.setLastIdentity(IdentityUtils.getCurrentIdentity());
        }
    }

    private void syncCredentials() {
        // firstLaunch is cleared only here; the first-launch branch leaves it as it was.
        if (isReturningUser()) {
            firstLaunch = false;
        } else { // first launch
            // Sets MainScreen's static first-run flag, which LaunchFlow needs before it opens
            // MainScreen.
            MainScreen.firstRun = true;
            PreferenceStore preferenceStore = GBApplication.getInstance().getPreferences();
            // the cached strings are reset when the stored identity no longer matches
            if (!IdentityUtils.getCurrentIdentity().equals(new Preferences(app).getLastIdentity())) {
                preferenceStore.updateVersion("Strings", 0);
            }
        }
    }

    private boolean isReturningUser() {
        // The && binds before ||: the user counts as returning when the extras say first is false,
        // or whenever MainScreen is running. Missing extras or a missing first key count as a
        // first launch unless MainScreen runs.
        return extras != null && !extras.getBoolean("first", true) || MainScreen.isRunning == true;
    }

    private void initTracking() {
        ActivityNavigator.initTracking(activity);
    }

    private void setupRequests() {
        queueMainRequest();
        queueSecondaryRequest();
    }

    private void queueMainRequest() {
        RequestQueue requestQueue = app.getImageCache();
        // Home layout type 2 preloads the blurred background instead of the main screen; the
        // drawer action is queued either way.
        if (isAlternateMode() == true) {
            imageLoader.runInBackground(new BlurredBackgroundAction(requestQueue, activity));
        } else {
            imageLoader.runInBackground(new MainScreenAction(requestQueue, activity));
        }
    }

    private void queueSecondaryRequest() {
        RequestQueue requestQueue = app.getImageCache();
        imageLoader.runInBackground(new DrawerScreenAction(requestQueue, activity));
    }

    private void showMessage() {
        if (StringUtils.isEmpty(message) == false) {
            DialogUtils.show(activity, message, 1);
        }
    }

    private void openBirthdateScreen(boolean isInit) {
        Intent intent = new Intent(activity, BirthdateScreen.class);
        intent.putExtra("is_init", isInit);
        // Request code 1, which StartupCoordinator routes back to onActivityResult here.
        activity.startActivityForResult(intent, 1);
    }

    private boolean needsBirthdatePrompt() {
        return settings.getDateOfBirth(-1L) == -1L && firstLaunch == true && app
                .getConfig().isBirthdateRequired() == true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_CANCELED exits. requestCode is not checked here because the coordinator
        // forwards only code 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            presenter.exit();
        } else {
            runSetupSteps();
        }
    }

    private boolean isAlternateMode() {
        return app.getConfig().getHomeLayoutType() == 2;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }
}
