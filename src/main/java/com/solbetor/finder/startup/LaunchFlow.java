/*
 * Runs the last stage of startup: once initialization is ready, it may ask the user about
 * notifications, then opens MainScreen, the mode-selection screen or both before finishing the
 * launching activity. proceed first records a session start and may start a loyalty details call.
 * If a registration id exists and the prompt was never answered, it shows a yes/no dialog instead
 * of navigating, and the user's answer calls proceed again. Activity results turn into
 * LaunchCallbacks calls. promptEnabled, set by the coordinator, gates the session record, the
 * prompt and the opening of MainScreen.
 */
package com.solbetor.finder.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.loyalty.LoyaltyAccountDetailsCall;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.util.GeneralUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.session.AccountSession;

public class LaunchFlow {
    /**
     * Named values passed to applyChoice, where true means notifications were accepted.
     */
    private static boolean positiveChoice = true;
    private static boolean negativeChoice = false;

    private StandardActivity activity;
    private LaunchCallbacks listener;
    private Preferences settings;
    private ActivityNavigator navigator;
    private GBApplication app;
    private Bundle extras;
    private MaterialDialog dialog;
    /**
     * StartupCoordinator sets this to false while MainScreen is already running.
     */
    private boolean promptEnabled = true;

    private class NoOpDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) { }
    }

    public LaunchFlow(LaunchCallbacks listener, Bundle extras, StandardActivity activity) {
        this.listener = listener;
        this.extras = extras;
        this.activity = activity;
        initDependencies();
    }

    private void initDependencies() {
        app = GBApplication.getInstance();
        settings = activity.getAppPreferences();
        navigator = new ActivityNavigator(activity);
    }

    public void proceed() {
        // Runs on every proceed, so the proceed that follows a prompt answer records another
        // session start.
        refreshState();
        if (needsZipPrompt()) {
            AccountSession.trackNotificationPrompt();
            // The dialog is posted to the activity's handler, and navigation waits until
            // applyChoice calls proceed again.
            showConfirmDialog();
        } else {
            if (shouldOpenMainScreen()) {
                Intent intent = new Intent(activity, MainScreen.class);
                // When isTaskRetained is false, MainScreen starts in a new task with the
                // activities above it cleared.
                if (!GeneralUtils.isTaskRetained()) {
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                            .FLAG_ACTIVITY_NEW_TASK);
                }
                if (extras != null) {
                    // The launch extras are forwarded to MainScreen.
                    intent.putExtras(extras);
                }
                activity.startActivity(intent);
            }
            if (hasPendingModes() == true) {
                // Checked apart from the MainScreen branch, so both screens may be started.
                navigator.openModeSelection(true, activity);
            }
            // The launching activity finishes on every path that shows no prompt.
            activity.finish();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing() == true;
    }

    private boolean shouldOpenMainScreen() {
        // Needs both promptEnabled and InitFlow's first-run flag; if either is false, no new
        // MainScreen is started.
        return promptEnabled && MainScreen.firstRun;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK and 5 both count as success. The answer to the Play Services dialog (request
        // 9000) also re-runs proceed. Any other code is ignored.
        if (resultCode == Activity.RESULT_OK || resultCode == 5) {
            listener.onSuccess();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onDeclined();
        }
        if (requestCode == 9000) {
            proceed();
        }
    }

    private void refreshState() {
        if (promptEnabled) {
            settings.recordSessionStart();
            showDiscountDialog();
        }
    }

    private void showDiscountDialog() {
        // Starts the loyalty details call only for a logged-in user whose loyalty account reports
        // a discount.
        if (activity.isLoggedIn() && GBApplication.getInstance().getConfig().
                getLoyaltyAccount() != null && GBApplication.getInstance().getConfig().getLoyaltyAccount()
                .isHasDiscount()) {
            new LoyaltyAccountDetailsCall(activity, activity).start();
        }
    }

    private boolean hasPendingModes() {
        // Needs the activity to allow choosing, the init response payload to hold at least one
        // mode and no mode selected yet. A null modes list yields false before size is read.
        return settings != null && activity.canChooseMode() == true &&
                ((InitPayload) app.getFlowManager().initResponse.getPayload()).getModes() != null &&
                ((InitPayload) app.getFlowManager().initResponse.getPayload()).getModes().size() > 0
                && StringUtils.isEmpty(settings.getSelectedMode());
    }

    private boolean needsZipPrompt() {
        // After applyChoice marks the prompt answered this turns false, so the proceed that
        // follows the answer navigates instead of prompting again.
        return !StringUtils.isEmpty(app.getFlowManager().getRegistrationId(activity))
                && settings.isNotificationsAccepted() == false
                && settings.isNotificationPromptAnswered() == false && promptEnabled;
    }

    private void showConfirmDialog() {
        // The built dialog is kept in the field so isDialogShowing can report it.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AppSettings appSettings = GBApplication.getInstance().getConfig();
                dialog = DialogFactory.createDialogBuilder(activity).content(appSettings
                        .getNotificationPromptMessage()).cancelable(true).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        applyChoice(positiveChoice);
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        applyChoice(negativeChoice);
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog counts as accepting.
                        applyChoice(positiveChoice);
                    }
                }).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // No choice is recorded on dismiss; only the button and cancel callbacks
                        // call applyChoice.
                        DialogFactory.dismissQuietly(dialog);
                    }
                }).show();
            }
        });
    }

    private void applyChoice(boolean selection) {
        // Only the first answer counts: the No button also cancels the dialog, which counts as yes.
        if (settings.isNotificationPromptAnswered()) {
            return;
        }
        // Marked as answered before any follow-up, so a later callback from the same dialog
        // returns early.
        settings.setNotificationPromptAnswered(true);
        settings.setNotificationsAccepted(selection);
        if (selection) {
            // Proceeds only when showNoticeDialog returns true; otherwise proceed is not called
            // from here.
            if (GBApplication.showNoticeDialog(activity, new NoOpDismissListener(), null) == true) {
                proceed();
            }
        } else {
            // Declining clears the registration the server holds for this device.
            GBApplication.showSimpleDialog(activity);
            proceed();
        }
    }

    public void setPromptEnabled(boolean promptEnabled) {
        this.promptEnabled = promptEnabled;
    }

    /**
     * StartupCoordinator implements these, and its onDeclined shows the retry dialog.
     */
    public interface LaunchCallbacks {
        public void onSuccess();

        public void onDeclined();
    }
}
