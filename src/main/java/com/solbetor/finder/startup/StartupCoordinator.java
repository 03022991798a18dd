/*
 * Coordinates startup for a launching activity by chaining InitFlow, an InitPresenter and
 * LaunchFlow, and acts as the callback target for all three. A full flow runs InitFlow, whose
 * restartInit call starts the InitPresenter. When that reports ready, LaunchFlow proceeds, with
 * prompting enabled only if MainScreen is not running. A partial flow, chosen when MainScreen is
 * already running, starts the InitPresenter alone and reports readiness to PartialFlowListener.
 * mode records which flow ran last, so resume and onInitReady follow the same path; init errors
 * and a declined launch result show a retry dialog.
 */
package com.solbetor.finder.startup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.callbacks.StartupView;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.home.MainScreen;

public class StartupCoordinator implements InitPresenter.InitListener, LaunchFlow.LaunchCallbacks,
        StartupView {
    private StandardActivity activity;
    private PartialFlowListener partialListener;
    private InitFlow initFlow;
    private LaunchFlow launchFlow;
    private InitPresenter partialFlow;
    private Bundle extras;
    private GBApplication app;
    private Preferences settings;
    private ActivityNavigator navigator;

    private enum FlowMode {
        FULL, PARTIAL
    }

    /**
     * Starts as FULL and is changed only by runFullFlow and runPartialFlow.
     */
    private FlowMode mode;

    public interface PartialFlowListener {
        public void onPartialFlow();
    }

    public StartupCoordinator(PartialFlowListener partialListener, Bundle extras, StandardActivity activity) {
        this.partialListener = partialListener;
        this.extras = extras;
        this.activity = activity;
        initFields();
        createFlows();
    }

    private void initFields() {
        app = GBApplication.getInstance();
        settings = activity.getAppPreferences();
        navigator = new ActivityNavigator(activity);
        mode = FlowMode.FULL;
    }

    private void createFlows() {
        initFlow = new InitFlow(this, extras, activity);
        // All three flows are built up front with the same extras and activity; InitFlow applies
        // ConfigCacheWriter in its constructor.
        partialFlow = new InitPresenter(this, extras, activity);
        launchFlow = new LaunchFlow(this, extras, activity);
    }

    public void startFlow() {
        if (MainScreen.isRunning == false) {
            runFullFlow();
        } else {
            runPartialFlow();
        }
    }

    /**
     * Repeats the mode chosen last instead of checking MainScreen.isRunning again.
     */
    public void resume() {
        if (mode == FlowMode.PARTIAL) {
            runPartialFlow();
        } else {
            runFullFlow();
        }
    }

    private void runFullFlow() {
        mode = FlowMode.FULL;
        // firstLaunch is the inverse of MainScreen.isRunning at this moment, so a full flow
        // resumed while MainScreen runs skips the birthdate prompt.
        initFlow.setFirstLaunch(!MainScreen.isRunning);
        initFlow.start();
    }

    private void runPartialFlow() {
        mode = FlowMode.PARTIAL;
        partialFlow.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from InitFlow's birthdate screen; codes 2 and 9000 go to LaunchFlow. Other
        // codes are dropped.
        if (requestCode == 1) {
            initFlow.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 2 || requestCode == 9000) {
            launchFlow.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showRetryDialog() {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Set while the dialog is up; only the retry button resets it to false.
                app.getFlowManager().retryPromptShown = true;
                AppSettings appSettings = app.getConfig();
                try {
                    // One handler completes setup and opens the limited-functionality screen.
                    // Another handler and the cancel listener exit the app. The third retries the
                    // flow.
                    DialogFactory.createDialogBuilder(activity).content(appSettings
                            .getInitErrorMessage()).neutralText(appSettings.getRetryButtonText()).cancelable(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            completeSetup();
                            dismissQuietly(dialog);
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            dismissQuietly(dialog);
                            finishApp();
                        }
                    }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            app.getFlowManager().retryPromptShown = false;
                            // Retry picks the flow again from MainScreen.isRunning, not from the
                            // stored mode.
                            startFlow();
                            dismissQuietly(dialog);
                        }
                    }).cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dismissQuietly(dialog);
                            finishApp();
                        }
                    }).show();
                } catch (WindowManager.BadTokenException exception) {
                }
            }
        });
    }

    /**
     * Settings are reset before the limited-functionality screen opens, so the app goes on with
     * radius -1 and GPS disabled.
     */
    private void completeSetup() {
        resetSettings();
        navigator.openHomeScreen();
        activity.finish();
    }

    public void finishApp() {
        // Records the exit request on the shared SessionState before the activity finishes.
        app.getFlowManager().exitRequested = true;
        activity.finish();
    }

    public void dismissDialog() {
        // Cancels only the InitPresenter; LaunchFlow's dialog is left alone.
        partialFlow.cancel();
    }

    private void dismissQuietly(DialogInterface dialog) {
        // Any exception from dismiss is ignored, so the calling button handler still runs its
        // remaining step.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void resetSettings() {
        settings.setLocationRadius(-1.0F);
        settings.setLocationEnabled(false);
    }

    @Override
    public void restartInit() {
        // InitFlow calls this at the end of its setup steps. It starts the same InitPresenter as
        // the partial flow, and that presenter's ready callback then branches on mode.
        partialFlow.start();
    }

    @Override
    public void exit() {
        finishApp();
    }

    @Override
    public void onInitReady() {
        switch (mode) {
            case FULL:
                // Prompting and the MainScreen launch are allowed only while MainScreen is not yet
                // running.
                launchFlow.setPromptEnabled(!MainScreen.isRunning);
                launchFlow.proceed();
                break;
            case PARTIAL:
                // The partial flow only notifies the listener and never runs LaunchFlow.
                partialListener.onPartialFlow();
                break;
        }
    }

    @Override
    public void onInitError() {
        showRetryDialog();
    }

    @Override
    public void onSuccess() {
    }

    public boolean hasPendingDialog() {
        // Reports the InitPresenter's dialog, not LaunchFlow's; isLaunchDialogShowing covers that
        // one.
        return partialFlow.isDialogShowing();
    }

    public boolean isLaunchDialogShowing() {
        return launchFlow.isDialogShowing();
    }

    @Override
    public void onDeclined() {
        // A cancelled launch result from request 2 or 9000 leads to the same retry dialog as an
        // init error.
        showRetryDialog();
    }
}
