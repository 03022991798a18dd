/*
 * Decides when to show a rate-the-app dialog and chains the follow-up dialogs. maybeShowRatePrompt
 * counts qualifying calls in preferences, at most one per configured interval. When the count
 * reaches the configured maximum, it shows the rating dialog and stores -1. Each dialog is posted
 * to the activity's handler, and any exception while building it is sent to the crash reporter
 * instead of thrown. Choosing yes leads to a feedback dialog and choosing no to a secondary
 * dialog; each of those fires an action through the activity's action handler.
 */
package com.solbetor.finder.helpers;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crash.reporting.CrashReporter;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.session.AccountSession;

import java.util.Calendar;

public class RatePrompt {

    private StandardActivity activity;

    public RatePrompt(StandardActivity activity) {
        this.activity = activity;
    }

    public void maybeShowRatePrompt(){
        long lastRatePromptMillis = activity.getAppPreferences().getLastRatePromptTime();
        int promptCount = activity.getAppPreferences().getRatePromptCount();
        // A call counts only when the last counted call is older than the interval; calls within
        // it change nothing, not even the stored time.
        if (lastRatePromptMillis < (Calendar.getInstance().getTimeInMillis()
                                        - GBApplication.getInstance().getConfig().getRatePromptIntervalMillis())){
            // A stored -1 is kept as it is. Example with a maximum of 3: stored 0, 1 and 2 become
            // 1, 2 and 3 on successive counted calls, and the third call shows the dialog.
            promptCount = (promptCount >= 0 ? promptCount + 1 : promptCount);
            if (promptCount >= GBApplication.getInstance().getConfig().getRatePromptMaxCount()) {
                AccountSession.setPromptShown(true);
                showRatePromptDialog();
                // With a maximum of 0 or more, -1 never reaches it again, so the prompt is shown
                // only once.
                promptCount = -1;
            }else{
                AccountSession.setPromptShown(false);
            }
            // Time and count are saved on every counted call, whether or not the dialog appeared.
            activity.getAppPreferences().setLastRatePromptTime(Calendar.getInstance().getTimeInMillis());
            activity.getAppPreferences().setRatePromptCount(promptCount);
        }
    }

    private void showRatePromptDialog(){
        // Posted to the activity's handler so the dialog is built on that handler's thread rather
        // than the caller's.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    AppSettings config = activity.getGbApplication().getConfig();
                    DialogFactory.createDialogBuilder(activity)
                            .title(config.getRateTitle())
                            .content(config.getRateMessage())
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // A positive answer leads to the feedback dialog rather than
                                    // straight to an action.
                                    showFeedbackPromptDialog();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // A negative answer opens the secondary dialog instead of
                                    // ending the flow.
                                    showSecondaryPromptDialog();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }

    private void showFeedbackPromptDialog() {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    AppSettings config = activity.getGbApplication().getConfig();
                    DialogFactory.createDialogBuilder(activity)
                            .title(config.getFeedbackTitle())
                            .content(config.getFeedbackMessage())
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Fires action code 20, with no data, on the activity's action
                                    // handler; this dialog sets no negative-button callback.
                                    activity.getActionHandler().onActionClicked(20, null);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }

    private void showSecondaryPromptDialog() {
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    AppSettings config = activity.getGbApplication().getConfig();
                    DialogFactory.createDialogBuilder(activity)
                            .title(config.getSecondaryTitle())
                            .content(config.getSecondaryMessage())
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Fires action code 23, which is the only effect of accepting
                                    // the secondary dialog.
                                    activity.getActionHandler().onActionClicked(23, null);
                                }
                            })
                            .show();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        });
    }
}
