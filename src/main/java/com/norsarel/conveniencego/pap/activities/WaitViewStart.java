/*
 * Drives the waiting screen of a pay-at-pump transaction, from connecting through authorization
 * and fueling, until it hands off to the next screen. App-local broadcast receivers, registered in
 * onCreate, rewrite the shared title, image, message, button and spinner views as each stage is
 * reported. Once authorization completes, the prompt and wait receivers are dropped and a
 * fueling-complete receiver is added. A failure, a receipt or the end of fueling starts the next
 * activity and finishes this one. onPause suspends the transaction and onResume resumes it. The
 * resumed and receiptPending flags hold back a receipt that arrives while the screen is stopped
 * until onResume.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.services.PollServer;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.session.StackTracer;

import java.util.Timer;

public class WaitViewStart extends BaseActivity {

    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private StackTracer tracer = new StackTracer();
    private final String tag = WaitViewStart.class.getSimpleName();

    /**
     * True from onResume until onStop. receiptReceiver reads it to choose between opening the next
     * screen now or deferring it.
     */
    private boolean resumed;
    /**
     * Set when a receipt broadcast arrives while the screen is not resumed, so the next onResume
     * opens the next screen. onCreate resets it to false.
     */
    private boolean receiptPending;
    /**
     * Holds the "start fueling" alert so that both the action button and onDestroy can dismiss it.
     */
    AlertDialog dialog;

    /**
     * Set true on every onResume. The numeric and yes/no prompt receivers clear it before
     * launching their activity, so the onPause that follows does not suspend the transaction while
     * the prompt is answered.
     */
    private boolean transactionActive;
    private Timer pollTimer;
    /**
     * Wall-clock milliseconds of the last successful suspend, and null until one happens. For
     * example, pausedAt 10,000 and a resume at 13,500 records a background interval of 3,500 ms.
     */
    private Long pausedAt;

    private TextView titleView;
    private ImageView pumpImage;
    private ImageView swipeImage;
    private ImageView cautionImage;
    private TextView messageView;
    private Button actionButton;
    private ProgressBar progressWheel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.warn(tag);
        super.onCreate(savedInstanceState);
        // When the app is not initialized, no layout is set, no views are bound and no receivers
        // are registered.
        if (app.isInitialized()) {
            logger.warn(tag);
            setContentView(R.layout.wait_view_start);

            titleView = (TextView) findViewById(R.id.title);

            pumpImage = (ImageView) findViewById(R.id.generic_pump);
            swipeImage = (ImageView) findViewById(R.id.generic_swipe);
            cautionImage = (ImageView) findViewById(R.id.generic_caution);

            messageView = (TextView) findViewById(R.id.message);

            actionButton = (Button) findViewById(R.id.button);

            progressWheel = (ProgressBar) findViewById(R.id.progressWheel);

            logger.warn(tag, "Starting registering receivers");
            // Each receiver listens for exactly one action string. The fueling-complete receiver
            // is not registered here; authCompleteReceiver adds it only after authorization.
            registerAppReceiver(failureReceiver, "congo failure");
            registerAppReceiver(receiptReceiver, "show receipt");
            registerAppReceiver(pollingReceiver, "Transaction has started");
            registerAppReceiver(authCompleteReceiver, "Auth complete");
            registerAppReceiver(askYesNoReceiver, "asked YesNo");
            registerAppReceiver(askNumericReceiver, "asked numeric");
            registerAppReceiver(waitMessageReceiver, "Please wait message");
            logger.warn(tag, "Finished registering receivers");

            // Initial "connecting" state: only the pump image shows, and the message and button
            // stay hidden.
            titleView.setText(getString(R.string.congo_please_wait_connecting));

            pumpImage.setVisibility(View.VISIBLE);
            swipeImage.setVisibility(View.GONE);
            cautionImage.setVisibility(View.GONE);

            messageView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            // Every receiver is registered before this call, so any broadcast sent as a result of
            // preparing the transaction already has a receiver.
            app.prepareTransaction();

            receiptPending = false;

            // The button is shown only after authorization completes. It dismisses any open alert,
            // returns to Menu, cancels the poll timer if one exists and finishes this screen.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    startActivity(new Intent(WaitViewStart.this, Menu.class));
                    if (pollTimer != null)
                        pollTimer.cancel();

                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (app.isInitialized()) {
            statsTracker.sendView(TrackingTypes.ScreenName.START_TRANSACTION_WAIT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown order: stop the timer, close the alert, then remove every receiver, tolerating
        // any that are already gone.
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        unregisterAllReceivers();
    }

    /**
     * Creates a single-action IntentFilter for the given receiver and registers it in the
     * version-appropriate form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it. Older versions ignore that flag, so registerNotExported takes their form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerNotExported(this, receiver, filter);
        }
    }

    /**
     * Each call sits in its own try because unregistering a receiver that is not registered throws
     * IllegalArgumentException. This happens for receivers that already removed themselves, and
     * for fuelingCompleteReceiver before authorization. Separate blocks ensure one failure does
     * not skip the rest.
     */
    private void unregisterAllReceivers() {
        try {
            unregisterReceiver(askYesNoReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(askNumericReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(pollingReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(authCompleteReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(fuelingCompleteReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(failureReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(receiptReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(waitMessageReceiver);
        } catch (IllegalArgumentException e) {
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows an explanatory alert instead of leaving. The alert's OK button only closes
        // the alert.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle(getResources().getString(R.string.congo_transaction_in_progress));
            alertbox.setMessage(getResources().getString(R.string.congo_cannot_come_back));
            // add an OK button to the alert box and assign a click listener
            alertbox.setPositiveButton(getResources().getString(R.string.congo_ok_button), new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int id) {
                            di.cancel();
                        }
                    });

            // show it
            alertbox.create().show();
            // Returning without calling super swallows the back key, so the activity stays open.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        logger.warn(tag);
        super.onResume();
        if (app.isInitialized()) {
            logger.warn(tag);
            resumed = true;

            // Delivers a receipt that arrived while the screen was stopped.
            if (receiptPending) {
                openNextScreen();
            }

            transactionActive = true;
            logger.debug(tag, "onResume() - isStartedPolling = " + app.isStartedPolling());
            logger.debug(tag, "onResume() - isPollingServiceRunning = " + app.isPollingServiceRunning());
            // Polling was started earlier but its service is not running, so the transaction is
            // resumed using the stored transaction number, store key and customer id.
            if (app.isStartedPolling() && !app.isPollingServiceRunning()) {
                String storeKey = (String) app.getStoreInfo().get("StoreKey");
                String customerId = (String) app.getTransactionInfo().get("CustomerId");
                super.resumeTransaction((String) app.getTransactionInfo().get("TransactionNumber"), storeKey, customerId);
            }

            // Records how long the screen spent in the background since the last successful
            // suspend.
            if (pausedAt != null)
                statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW,
                        System.currentTimeMillis() - pausedAt);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // resumed is cleared in onStop, not onPause, so a receipt arriving while the screen is
        // paused but still visible opens the next screen immediately.
        resumed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.warn(tag);
        // No suspend happens after a prompt activity was launched, because transactionActive is
        // false then.
        if (transactionActive) {
            String storeKey = (String) app.getStoreInfo().get("StoreKey");
            String customerId = (String) app.getTransactionInfo().get("CustomerId");

            boolean success = super.suspendTransaction(
                    (String) app.getTransactionInfo().get("TransactionNumber"), storeKey, customerId);
            // The timer is cancelled and pausedAt is stamped only on success. After a failed
            // suspend, pausedAt keeps its previous value.
            if (success) {
                if (pollTimer != null) {
                    pollTimer.cancel();
                }
                pausedAt = System.currentTimeMillis();
            }
        }
    }

    /**
     * Handles the start of polling. It unregisters itself first, so later copies of the broadcast
     * are ignored. Demo mode rebroadcasts the POLLING action instead of starting the service.
     * Otherwise PollServer starts if it is not already running, and the screen shows either the
     * swipe prompt or the authorize prompt.
     */
    private BroadcastReceiver pollingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag);
            // A second delivery makes unregisterReceiver throw IllegalArgumentException; the catch
            // logs it and nothing else runs.
            try {
                unregisterReceiver(pollingReceiver);
                logger.debug(tag, "polling about to start");
                if (app.isDemoMode()) {
                    app.setStartedPolling(true);
                    app.getContext().sendBroadcast(new Intent(Broadcasts.POLLING.getAction()));
                } else {
                    app.setStartedPolling(true);

                    logger.warn(tag, "startedPolling = " + app.isStartedPolling() +
                            ", pollingServiceRunning = " + app.isPollingServiceRunning());

                    if (app.isStartedPolling() && !app.isPollingServiceRunning()) {
                        startService(new Intent(WaitViewStart.this, PollServer.class));
                        app.setStartedPolling(true);
                    }

                    // The swipe prompt appears here only for site types other than SSA01 and
                    // SSA001. With swipe selected and site type "SSA01", the else branch shows the
                    // authorize title, and waitMessageReceiver later shows the swipe prompt.
                    if (app.isSwipeSelected() &&
                            !(app.getSiteType().equals("SSA01") || app.getSiteType().equals("SSA001"))) {
                        titleView.setText(getString(R.string.congo_swipe_card_at_pump));
                        messageView.setText("");
                        pumpImage.setVisibility(View.GONE);
                        swipeImage.setVisibility(View.VISIBLE);
                        cautionImage.setVisibility(View.GONE);

                        messageView.setVisibility(View.VISIBLE);
                        actionButton.setVisibility(View.GONE);

                        progressWheel.setVisibility(View.GONE);
                    } else {
                        titleView.setText(getString(R.string.congo_auth_card_at_pump));
                        messageView.setText("");
                    }
                }
            } catch (IllegalArgumentException e) {
                logger.info(tag, "Error", e);
            }
        }
    };

    /**
     * On SSA01 or SSA001 sites with swipe selected, the first wait message shows the swipe prompt
     * once, guarded by the app's swipePromptShown flag. Every other wait message shows "please
     * wait" with the spinner.
     */
    private BroadcastReceiver waitMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag, "Entering " + tracer.getCaller().getMethodName());
            try {
                if ((app.getSiteType().equals("SSA01") || app.getSiteType().equals("SSA001")) &&
                        app.isSwipeSelected() && !app.isSwipePromptShown()) {
                    app.setSwipePromptShown(true);
                    titleView.setText(getString(R.string.congo_swipe_card_at_pump));
                    messageView.setText("");
                    pumpImage.setVisibility(View.GONE);
                    swipeImage.setVisibility(View.VISIBLE);
                    cautionImage.setVisibility(View.GONE);

                    messageView.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);

                    progressWheel.setVisibility(View.GONE);
                } else {
                    titleView.setText(getString(R.string.congo_please_wait));

                    progressWheel.setVisibility(View.VISIBLE);

                    // The debit text appears only when the launching intent has extras and
                    // AnswerDebit is true. With no extras at all, the message text is left as it
                    // was.
                    if (getIntent().getExtras() != null) {
                        if (getIntent().getBooleanExtra("AnswerDebit", false)) {
                            messageView.setText(R.string.congo_please_wait_debit);
                        } else {
                            messageView.setText("");
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                logger.info(tag, "Error", e);
            }
        }
    };

    /**
     * Hands a numeric question to AskNumeric. transactionActive is cleared first, so leaving for
     * the prompt does not suspend the transaction. The views return to the pump state behind it.
     */
    private BroadcastReceiver askNumericReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag);
            transactionActive = false;

            Intent i = new Intent(WaitViewStart.this, AskNumeric.class);
            // NEW_TASK is set on the launch of the prompt activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            pumpImage.setVisibility(View.VISIBLE);
            swipeImage.setVisibility(View.GONE);
            cautionImage.setVisibility(View.GONE);

            messageView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }

        ;
    };

    /**
     * Same as the numeric prompt, but it launches AskYesNo and switches the title to "authorizing"
     * while the answer is pending.
     */
    private BroadcastReceiver askYesNoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag, "Entering " + tracer.getCaller().getMethodName());
            transactionActive = false;

            Intent i = new Intent(WaitViewStart.this, AskYesNo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            titleView.setText(getString(R.string.congo_please_wait_authorizing));

            pumpImage.setVisibility(View.VISIBLE);
            swipeImage.setVisibility(View.GONE);
            cautionImage.setVisibility(View.GONE);

            messageView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
        }

        ;
    };

    /**
     * After authorization, this receiver removes itself and the prompt and wait receivers. These
     * calls are not wrapped in try, so all four must still be registered at this point.
     */
    private BroadcastReceiver authCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag);
            logger.debug(tag, "Auth Complete...");

            unregisterReceiver(authCompleteReceiver);
            unregisterReceiver(askYesNoReceiver);
            unregisterReceiver(askNumericReceiver);
            unregisterReceiver(waitMessageReceiver);

            // Closes the begin-to-fueling interval and opens the fueling-time interval at the same
            // moment.
            statsTracker.stopTimer(TrackingTypes.Timer.BEGIN_PURCHASE_START_FUELING, System.currentTimeMillis());
            // Start Fueling Timer for tracking
            statsTracker.startTimer(TrackingTypes.Timer.FUELING_TIME,
                    System.currentTimeMillis());
            statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION,
                    TrackingTypes.Event.TRANSACTION_STARTED,
                    "Pump ready to fuel", 0);

            // Registered only now, so the end of fueling is handled only after authorization.
            registerAppReceiver(fuelingCompleteReceiver, "fueling complete");
            app.setFuelingStarted(true);
            titleView.setText(getString(R.string.congo_safety_first_title));

            progressWheel.setVisibility(View.GONE);

            pumpImage.setVisibility(View.GONE);
            swipeImage.setVisibility(View.GONE);
            cautionImage.setVisibility(View.VISIBLE);

            messageView.setText(getString(R.string.congo_safety_first_paragraph));
            messageView.setVisibility(View.VISIBLE);
            // This makes the Menu button reachable for the first time.
            actionButton.setVisibility(View.VISIBLE);


            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            String prefixText = getString(R.string.congo_please_start_fueling);
            alertDialogBuilder.setMessage(prefixText);
            alertDialogBuilder.setPositiveButton(getString(R.string.congo_ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Kept in the field so the action button and onDestroy can dismiss it.
            dialog = alertDialogBuilder.create();
            dialog.show();
            // Vibrates for 1000 ms to draw attention to the start-fueling alert.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for one second
            v.vibrate(1000);
        }
    };


    /**
     * Ends this screen once fueling completes. It starts the receipt-view timer, drops every
     * receiver and opens WaitViewFinish.
     */
    private BroadcastReceiver fuelingCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.warn(tag, "Entering " + tracer.getCaller().getMethodName());
            statsTracker.startTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW,
                    Long.valueOf(System.currentTimeMillis()));
            unregisterAllReceivers();

            startActivity(new Intent(WaitViewStart.this, WaitViewFinish.class));
            finish();
        }
    };

    /**
     * Any failure cancels the poll timer, drops every receiver and returns to CongoPAPActivity
     * with an error dialog request.
     */
    private BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            logger.warn(tag, "Entering " + tracer.getCaller().getMethodName());
            logger.debug(tag, "Failure...");

            if (pollTimer != null) {
                pollTimer.cancel();
            }

            unregisterAllReceivers();

            Intent i = new Intent(WaitViewStart.this, CongoPAPActivity.class);

            // The incoming extras are forwarded only when isError is present and true. A bundle
            // with isError false, or with no isError key, forwards nothing but the three fixed
            // extras below.
            final Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Object bundleValue = bundle.get("isError");
                if (bundleValue != null) {
                    if (bundle.getBoolean("isError")) {
                        i.putExtras(bundle);
                    }
                }
            }

            logger.debug(tag, "Cancel WaitViewStart, going back");
            // These extras are added after putExtras, so they replace any same-named keys from the
            // forwarded bundle.
            i.putExtra("finished", true);

            i.putExtra("dialogType", "error");
            i.putExtra("messageType", "invalid result");

            startActivity(i);
            finish();
        }
    };

    /**
     * Drops every receiver, then opens the next screen at once if resumed, or marks the receipt
     * pending until onResume.
     */
    private BroadcastReceiver receiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterAllReceivers();
            if (resumed) {
                openNextScreen();
            } else {
                receiptPending = true;
            }
        }
    };

    /**
     * Picks the screen after the transaction. A line-item summary with a rollback discount goes to
     * RollbackDiscountActivity. A null summary, or one without that discount, goes to ReceiptView.
     * Either path finishes this screen.
     */
    private void openNextScreen() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        if (app.getLineItemSummary() != null && app.getLineItemSummary().hasRollbackDiscount()) {
            startActivity(new Intent(this, RollbackDiscountActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, ReceiptView.class));
            finish();
        }

    }
}
