/*
 * Shows the live sale list of a pay-at-pump transaction while fuel is pumping and after it stops,
 * and lets the customer remove items, keep shopping or finalize. Changes to the shared app state
 * arrive as broadcasts: item sold, item removed, fueling complete, receipt ready, failure and
 * reconnect. Each of these updates the app state and then rebuilds the list through
 * refreshItemList. onPause suspends the transaction on the server and onResume resumes it. Every
 * path that leaves the screen (finalize, receipt, failure, advertisement, menu) first unregisters
 * the receivers, so that no late broadcast acts on a finishing activity.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.adapters.TransactionAdapter;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.common.Commands.AnswerType;
import com.norsarel.conveniencego.common.Commands.CommandType;
import com.norsarel.conveniencego.timers.AutoFinalizeTimer;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction details screen.
 */
public class TransactionDetails extends BaseActivity implements View.OnTouchListener {

    /**
     * Title label. It shows the fueling text, has demo status text appended to it, and is handed
     * to AutoFinalizeTimer once fueling is over.
     */
    private TextView titleView;
    private TextView notesView;
    private ImageView animationView;
    private ListView itemList;

    /**
     * Comes from the image view's background. It is fetched again whenever that background
     * resource is reset.
     */
    private AnimationDrawable fuelingAnimation;

    private Button removeLastButton;
    private Button removeAllButton;
    private Button finishButton;
    /**
     * Set to this activity in onCreate. The dialogs and the demo-mode broadcast in removeItem use
     * it.
     */
    private Context context;
    /**
     * Holds the fueling-done dialog so the receipt path can dismiss it before the receipt opens.
     */
    private AlertDialog dialog;

    /**
     * Set when the receipt broadcast arrives while the activity is stopped. onStart then opens the
     * deferred receipt.
     */
    private boolean receiptPending;
    /**
     * True only between onStart and onStop. The receipt receiver uses it to decide whether to open
     * the receipt now or defer it.
     */
    private boolean isStarted;

    private final String tag = TransactionDetails.class.getSimpleName();

    private DiagnosticLogger logger;

    /**
     * Auto-finalize countdown created by showFuelingComplete. unregisterAllReceivers cancels it,
     * so every exit path stops it.
     */
    private CountDownTimer fuelingTimer;
    /**
     * Idle countdown that opens advertisements. Each touch while fueling cancels it and starts it
     * again, and it stays null while no countdown runs.
     */
    private CountDownTimer advertisementTimer;

    /**
     * Wall-clock time of the last pause that did not finish the activity. It stays null until the
     * first such pause, and onResume uses it to report time spent in the background.
     */
    private Long pausedAt;

    /**
     * Reconnecting spinner. It is non-null only while shown, which lets hide and onDestroy cancel
     * it at most once.
     */
    private ProgressDialog progressDialog;

    private DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an active transaction the method returns before setContentView. No views are
        // bound and no receivers are registered, and onResume and onStart check the same flag.
        if (!app.isTransactionActive()) {
            return;
        }

        setContentView(R.layout.transaction_details);

        context = this;
        logger = DiagnosticLogger.getInstance();

        logger.warn(tag);

        deviceInfo = DeviceInfo.getInstance(context);

        // The receivers are registered as not exported, so only broadcasts from this app reach
        // them. The action strings must match the senders exactly. unregisterAllReceivers undoes
        // every registration in this method.
        registerReceiver(failReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(receiptReceiver, new IntentFilter("show receipt"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(resumingReceiver, new IntentFilter("resuming transaction"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(transactionResumedReceiver, new IntentFilter("transaction resumed"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(removeItemReceiver, new IntentFilter("Remove Item response"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(sellItemReceiver, new IntentFilter("Sell Item response"), Context.RECEIVER_NOT_EXPORTED);

        animationView = (ImageView) findViewById(R.id.imageView1);
        animationView.setBackgroundResource(R.drawable.fueling_animation);
        // The AnimationDrawable exists only after setBackgroundResource has installed it as the
        // view's background.
        fuelingAnimation = (AnimationDrawable) animationView.getBackground();

        itemList = (ListView) findViewById(R.id.list_view);
        titleView = (TextView) findViewById(R.id.title1);
        notesView = (TextView) findViewById(R.id.notes);

        // In demo mode, fueling status updates are received only when the device feature flag
        // allows it. Tapping the pump image sends STOP_FUELING to stop fueling.
        if (this.app.isDemoMode()) {

            if (deviceInfo.getFeatures().isFuelingStatusEnabled()) {
                registerReceiver(fuelingStatusReceiver, new IntentFilter("Fueling Status Update"), Context.RECEIVER_NOT_EXPORTED);
            }

            animationView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TransactionDetails.this.sendBroadcast(new Intent(Broadcasts.STOP_FUELING.getAction()));
                }
            });
        }

        finishButton = (Button) findViewById(R.id.finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finishAndWait();
                statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.TRANSACTION_FINALIZED, "Finalize button pressed", 0L);
            }
        });

        // While fueling, the finish button is dimmed to alpha 100 of 255 and made unclickable.
        // Only fuelReceiver, registered on this branch alone, makes it clickable again.
        if (app.isFueling()) {
            titleView.setText(this.getString(R.string.congo_fueling));
            notesView.setText(getString(R.string.congo_exclude_fuel_and_tax));

            registerReceiver(fuelReceiver, new IntentFilter("fueling complete"), Context.RECEIVER_NOT_EXPORTED);

            Drawable drawable = finishButton.getBackground();
            drawable.mutate().setAlpha(100);
            finishButton.setBackgroundDrawable(drawable);

            finishButton.setClickable(false);
        } else {
            // Fueling is already over on this branch. The screen shows the completed state and any
            // auto-finalize countdown, and the done dialog appears only when the launching intent
            // carries a true "fueling complete" extra.
            showFuelingComplete();
            Intent intent = this.getIntent();
            if (intent != null) {
                logger.warn(tag, "Received fueling complete message so displaying OK dialog");
                if (intent.getBooleanExtra("fueling complete", false)) {
                    showFuelingDoneDialog();
                }
            }

            // Restores full opacity (255) and clickability, because fueling is finished and the
            // sale may be finalized now.
            Drawable buttonBackground = finishButton.getBackground();
            buttonBackground.mutate().setAlpha(255);
            finishButton.setBackgroundDrawable(buttonBackground);

            finishButton.setClickable(true);

            if (advertisementTimer != null) {
                advertisementTimer.cancel();
                advertisementTimer = null;
            }

            notesView.setText(getString(R.string.congo_exclude_fuel_and_tax));
        }

        removeLastButton = (Button) findViewById(R.id.removeLast);

        removeAllButton = (Button) findViewById(R.id.removeAll);

        // Must run after both remove buttons are looked up, because refreshItemList sets their
        // clickability and opacity from the item count.
        refreshItemList();

        removeLastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request is skipped when a removal of the last line is already waiting for
                // its response, so a double tap sends only one request.
                int mobileLineNumber = app.getLastMobileLineNumber();
                if (!app.isRemovalPending(mobileLineNumber)) {
                    removeLastItem();
                }
            }
        });

        removeAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeAllButton.setClickable(false);
                statsTracker.sendEvent(TrackingTypes.Category.ITEM, TrackingTypes.Event.REMOVE_ALL_ITEMS, "Remove all", 0L);
                // Iterates over a snapshot of the app's sale items, so the loop does not depend on
                // later changes to that list. An item that fails, for example one without
                // "mobileLineNumber", is logged and the loop goes on to the next.
                List<JSONObject> items = new ArrayList<JSONObject>();
                items.addAll(app.getSaleItems());
                for (JSONObject item : items) {
                    try {
                        int mobileLineNumber = item.getInt("mobileLineNumber");
                        String msg = "Removing " + mobileLineNumber + " from sale list";
                        logger.warn(tag, msg);
                        removeItem(mobileLineNumber);
                    } catch (Exception e) {
                        logger.info(tag, "Error removing all items from sale list", e);
                    }
                }
            }
        });

        Button continueButton = (Button) findViewById(R.id.continueButton);

        // With shopping disabled, the continue button is disabled and dimmed and gets no listener.
        // The block further down also hides it with the other action buttons.
        if (!app.isShoppingEnabled()) {
            continueButton.setEnabled(false);
            Drawable buttonBackground = continueButton.getBackground();
            buttonBackground.mutate().setAlpha(100);
            continueButton.setBackgroundDrawable(buttonBackground);
            continueButton.setClickable(false);
        } else {
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The sale is capped at 15 lines. With 15 or more, a notice is shown and the
                    // menu is not opened. With 14, the menu opens and this activity finishes.
                    if (app.getSaleItems().size() >= 15) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TransactionDetails.this);
                        builder.setTitle(TransactionDetails.this.getString(R.string.congo_sorry));

                        builder.setMessage(TransactionDetails.this.getString(R.string.congo_cannot_add_15_items)).setCancelable(false).setPositiveButton(
                                TransactionDetails.this.getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }

                    Intent intent = new Intent(TransactionDetails.this, Menu.class);
                    TransactionDetails.this.startActivity(intent);
                    finish();
                }
            });
        }

        // Both branches clear receiptPending. With shopping disabled no action buttons remain, and
        // onWindowFocusChanged finalizes by itself once fueling has stopped.
        if (!app.isShoppingEnabled()) {
            receiptPending = false;
            finishButton.setVisibility(View.GONE);
            removeLastButton.setVisibility(View.GONE);
            removeAllButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
        } else {
            receiptPending = false;
            finishButton.setEnabled(true);
            finishButton.setVisibility(View.VISIBLE);
            continueButton.setEnabled(true);
            continueButton.setVisibility(View.VISIBLE);
            removeLastButton.setEnabled(true);
            removeLastButton.setVisibility(View.VISIBLE);
            removeAllButton.setEnabled(true);
            removeAllButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            notesView.setVisibility(View.VISIBLE);
            fuelingAnimation.setVisible(true, false);
            itemList.setVisibility(View.VISIBLE);
            itemList.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelled so the advertisement cannot open while the screen is in the background.
        // onResume restarts it if fueling is still running.
        if (advertisementTimer != null) {
            advertisementTimer.cancel();
            advertisementTimer = null;
        }

        // Runs only when the activity is going to the background rather than finishing. The server
        // is told the transaction is suspended, and the pause time is kept for the background-time
        // statistics.
        if (!isFinishing()) {
            String storeKey = (String) app.getStoreInfo().get("StoreKey");
            String customerId = (String) app.getTransactionInfo().get("CustomerId");
            String transactionNumber = (String) app.getTransactionInfo().get("TransactionNumber");

            super.suspendTransaction(transactionNumber, storeKey, customerId);

            pausedAt = System.currentTimeMillis();

            hideReconnectingDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logger = DiagnosticLogger.getInstance();
        logger.warn(tag);

        if (!app.isTransactionActive()) {
            return;
        }

        // Restarts the idle advertisement countdown, which onPause cancelled.
        if (app.isFueling()) {
            startAdvertisementTimer();
        }

        boolean resuming = app.isSuspended();

        // A resume request is sent only when the app is marked suspended and has not yet been
        // resumed, so repeated onResume calls send it once.
        if (resuming && !app.isTransactionResumed()) {
            String storeKey = (String) app.getStoreInfo().get("StoreKey");
            String customerId = (String) app.getTransactionInfo().get("CustomerId");
            String transactionNumber = (String) app.getTransactionInfo().get("TransactionNumber");

            super.resumeTransaction(transactionNumber, storeKey, customerId);
        }

        // Elapsed background time is now minus pausedAt. For example, a pause at 1,000,000 ms and
        // a resume at 1,045,000 ms add 45,000 ms to both intervals.
        if (pausedAt != null) {
            statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, System.currentTimeMillis() - pausedAt);
            statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE, System.currentTimeMillis() - pausedAt);
        }

        // A reconnect still running when the screen returns shows the spinner.
        // transactionResumedReceiver hides it.
        if (app.isReconnecting()) {
            showReconnectingDialog();
        }

        logger.info(tag);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // AnimationDrawable can only be started once the window is shown, so it is started on
        // gaining focus. The drawable is fetched again each time because setBackgroundResource
        // replaces it.
        if (hasFocus) {
            animationView = (ImageView) findViewById(R.id.imageView1);
            animationView.setBackgroundResource(R.drawable.fueling_animation);
            fuelingAnimation = (AnimationDrawable) animationView.getBackground();

            if (app.isFueling()) {
                if (!fuelingAnimation.isRunning()) {
                    fuelingAnimation.start();
                }
            } else {
                if (fuelingAnimation.isRunning()) {
                    fuelingAnimation.stop();
                }
                animationView.setBackgroundResource(R.drawable.fueling_complete_animation);

                // With shopping disabled there is no finish button, so gaining focus after fueling
                // finalizes the sale directly.
                if (!app.isShoppingEnabled()) {
                    finishAndWait();
                }
            }
        }
    }

    private void showReconnectingDialog() {
        logger.warn(tag);

        titleView.setVisibility(View.GONE);

        // The dialog is created and shown on the UI thread, because resumingReceiver and onResume
        // both call this method.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getResources().getString(R.string.congo_reconnecting_transaction));
                progressDialog.show();
            }
        });

        logger.info(tag);
    }

    private void hideReconnectingDialog() {
        logger.warn(tag);

        // Brings back the title that showReconnectingDialog hid.
        titleView.setVisibility(View.VISIBLE);

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        logger.info(tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers, timers and the spinner are released here, so nothing outlives the destroyed
        // activity.
        unregisterAllReceivers();

        if (advertisementTimer != null) {
            advertisementTimer.cancel();
            advertisementTimer = null;
        }

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        recycleView(findViewById(R.id.transaction_details_relativelayout));

        System.gc();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Swallowing it allows repeated calls, and calls for receivers registered only under
     * conditions (status updates, fueling complete).
     */
    private void safeUnregister(BroadcastReceiver receiver, String name) {
        try {
            TransactionDetails.this.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Receiver is not registered.
        }
    }

    private void unregisterAllReceivers() {
        safeUnregister(fuelingStatusReceiver, "fuelingStatusReceiver");
        safeUnregister(sellItemReceiver, "sellItemRespond");
        safeUnregister(failReceiver, "failReceiver");
        safeUnregister(removeItemReceiver, "removeItemReceiver");
        safeUnregister(fuelReceiver, "fuelReceiver");
        safeUnregister(receiptReceiver, "showReceipt");
        safeUnregister(transactionResumedReceiver, "transactionResumed");
        safeUnregister(resumingReceiver, "resumingTransaction");

        // The auto-finalize countdown is cancelled here too, so every exit that unregisters also
        // stops it.
        if (fuelingTimer != null) {
            fuelingTimer.cancel();
        }
    }

    /**
     * Unregisters first so no response broadcast reaches the finishing activity. WaitViewFinish is
     * started and "Finish menu" is broadcast from a new thread, and this activity finishes without
     * waiting for that thread.
     */
    private void finishAndWait() {
        unregisterAllReceivers();
        new Thread() {

            @Override
            public void run() {
                TransactionDetails.this.startActivity(new Intent(TransactionDetails.this, WaitViewFinish.class));

                sendBroadcast(new Intent("Finish menu"));
            }
        }.start();

        finish();
    }

    /**
     * The parameter sendId is the mobile line number and sendID is a new sequence number. The line
     * is marked pending and the list redrawn before the request goes out. removeItemReceiver later
     * commits the removal or clears the pending mark. The method is synchronized on the activity.
     */
    public synchronized void removeItem(int sendId) {
        String commandName = AnswerType.REMOVE_ITEM.getCommand();

        HashMap<String, String> customerInfoMap = app.getTransactionInfo();

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String toastMessage = "";

        String sendID = SequenceNumbers.next();

        Map<String, String> storeMap = app.getStoreInfo();
        String storeKey = storeMap.get("StoreKey");
        app.setRemovalPending(sendId, true);
        refreshItemList();

        params.add(new BasicNameValuePair("TransactionId", customerInfoMap.get("TransactionNumber")));
        params.add(new BasicNameValuePair("CustomerId", (String) app.getTransactionInfo().get("CustomerId")));
        // Appending the empty toastMessage turns the int into a string, for example 3 becomes "3".
        params.add(new BasicNameValuePair("MobileLineNumber", sendId + toastMessage));
        params.add(new BasicNameValuePair("SequenceNumber", sendID));

        // In demo mode each request parameter becomes a string extra of the same name on a
        // REMOVE_ITEM broadcast. Otherwise the command is sent to the site through WebServiceTask
        // on its thread pool.
        if (app.isDemoMode()) {
            Intent intent = new Intent(Broadcasts.REMOVE_ITEM.getAction());

            for (NameValuePair pair : params) {
                intent.putExtra(pair.getName(), pair.getValue());
            }

            context.sendBroadcast(intent);

        } else {
            new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, commandName, CommandType.COMMAND_TYPE_TO_SITE, storeKey, params);
        }
    }

    private void removeLastItem() {
        String itemName = "";
        // The item name is used only for the tracking event. It stays empty when there is no last
        // item or it has no name.
        try {
            itemName = app.getLastSaleItem().getString("name");
        } catch (Exception e) {
            // Falls back to an empty item name.
        }
        statsTracker.sendEvent(TrackingTypes.Category.ITEM, TrackingTypes.Event.REMOVE_ITEM, itemName, 0L);
        int mobileLineNumber = app.getLastMobileLineNumber();

        removeItem(mobileLineNumber);
    }

    /**
     * Builds the adapter rows: the sale items, then a blank separator row (empty name, price 0,
     * isPrice false), then a Fuel row when fueling is over and fuel cents are known, then the
     * subtotal or total row. Remove buttons are fully opaque and clickable with items, and dimmed
     * to 100 without.
     */
    private synchronized void refreshItemList() {
        List<JSONObject> serverList = app.getSaleItems();
        List<JSONObject> list = new ArrayList<JSONObject>();
        boolean isOnfueling = app.isFueling();

        if (serverList.size() > 0) {
            removeLastButton.setClickable(true);

            Drawable removeLastButtonBackground = removeLastButton.getBackground();
            removeLastButtonBackground.mutate().setAlpha(255);
            removeLastButton.setBackgroundDrawable(removeLastButtonBackground);

            removeAllButton.setClickable(true);

            Drawable removeAllButtonBackground = removeAllButton.getBackground();
            removeAllButtonBackground.mutate().setAlpha(255);
            removeAllButton.setBackgroundDrawable(removeAllButtonBackground);

            for (JSONObject item : serverList) {
                list.add(item);
            }
        } else {
            // Dim the buttons
            removeLastButton.setClickable(false);

            Drawable buttonBackground = removeLastButton.getBackground();
            buttonBackground.mutate().setAlpha(100);
            removeLastButton.setBackgroundDrawable(buttonBackground);

            removeAllButton.setClickable(false);

            Drawable removeAllButtonBackground = removeAllButton.getBackground();
            removeAllButtonBackground.mutate().setAlpha(100);
            removeAllButton.setBackgroundDrawable(removeAllButtonBackground);
        }

        JSONObject dummy = new JSONObject();
        try {
            dummy.put("name", "");
            dummy.put("price", 0);
            dummy.put("isPrice", false);
        } catch (JSONException e) {
            logger.info(tag, "ERROR", e);
        }
        list.add(dummy);

        JSONObject totalItem = new JSONObject();

        int total = app.getSubtotalInCents();

        String name = this.getString(R.string.congo_subtotal);

        // After fueling, the label switches to the total and fuel cents are added. For example, a
        // subtotal of 450 with TotalFuelInCents "3000" gives a Fuel row of 3000 and a Total of
        // 3450. While fueling, the row is a Subtotal of 450 alone.
        if (!isOnfueling) {
            name = this.getString(R.string.congo_total);

            String totalFuelInCents = (String) this.app.getFuelingInfo().get("TotalFuelInCents");
            if (totalFuelInCents != null) {
                // TotalFuelInCents must be a decimal string. Integer.parseInt throws
                // NumberFormatException otherwise.
                int cents = Integer.parseInt(totalFuelInCents);
                total += cents;

                JSONObject fuelObject = new JSONObject();
                try {
                    fuelObject.put("name", "Fuel");
                    fuelObject.put("price", cents);
                    fuelObject.put("isPrice", true);
                } catch (JSONException e) {
                    logger.info(tag, "Error getting attributes from JSON objects", e);
                }
                list.add(fuelObject);
            }
        }

        try {
            totalItem.put("name", name);
            totalItem.put("price", total);
            totalItem.put("isPrice", true);
        } catch (JSONException e) {
            logger.info(tag, "Error getting attributes from JSON object", e);
        }
        list.add(totalItem);

        TransactionAdapter adapter = new TransactionAdapter(this, list);
        itemList.setAdapter(adapter);
    }

    private void showFuelingDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(this.getString(R.string.congo_thank_you));

        builder.setMessage(this.getString(R.string.congo_done_fueling));

        builder.setPositiveButton(this.getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface ObjectDialog, int id) {
                ObjectDialog.dismiss();
            }
        });

        // Kept in the dialog field so onStart and receiptReceiver can dismiss it before opening
        // the receipt.
        dialog = builder.create();
        dialog.show();
    }

    private void showFuelingComplete() {
        if (fuelingAnimation.isRunning()) {
            fuelingAnimation.stop();
        }
        animationView.setBackgroundResource(R.drawable.fueling_complete_animation);

        // The auto-finalize time is an absolute epoch time in milliseconds, and 0 means no
        // countdown. For example, a value 50,000 ms after now starts a 50-second countdown with
        // one-second ticks.
        long unitPriceExpiresTime = app.getAutoFinalizeTime();

        if (unitPriceExpiresTime > 0) {
            Date curDate = new Date();
            long millisecondsUntilExpiration = unitPriceExpiresTime - curDate.getTime();

            fuelingTimer = new AutoFinalizeTimer(app, this.app.getFinalizeListener(), this.statsTracker, titleView, millisecondsUntilExpiration, 1 * 1000);
            fuelingTimer.start();
        } else {
            // Without an auto-finalize time, the title shows the fueling text with "complete"
            // appended and no timer runs.
            titleView.setText(getResources().getString(R.string.congo_fueling) + "complete");
        }
    }

    // Shows advertisements after a period without touch input while fueling.
    private void startAdvertisementTimer() {
        // Delay is configured seconds times 1000, so 30 gives 30,000 ms. A new countdown is
        // created only when none exists, so at most one runs. When advertisements are disabled,
        // any running countdown is cancelled.
        if (!app.isAdvertisementDisabled()) {
            int advertisementDelay = app.getAdConfig().getDelaySeconds() * 1000;

            if (advertisementTimer == null) {
                advertisementTimer = new CountDownTimer(advertisementDelay, 1000) {

                    @Override
                    public void onTick(long arg0) {

                    }

                    @Override
                    public void onFinish() {
                        String adParams = AppController.getInstance().getAdConfig().getContent();
                        // The advertisement screen opens, and this activity finishes, only when
                        // there is ad content. If the content is null or empty, the finished
                        // countdown stays in the field until the next touch replaces it.
                        if (adParams != null && adParams.length() != 0) {
                            Intent intent = new Intent(TransactionDetails.this, Advertisements.class);
                            intent.putExtra("callerActivity", TransactionDetails.class.getName());
                            TransactionDetails.this.startActivity(intent);
                            advertisementTimer.cancel();
                            advertisementTimer = null;
                            TransactionDetails.this.finish();
                        }
                    }

                };
                advertisementTimer.start();
            }
        } else if (advertisementTimer != null) {
            advertisementTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the screen as started. A receipt that arrived while the screen was stopped is
        // opened now, after the fueling dialog is dismissed.
        if (app.isTransactionActive()) {
            statsTracker.sendView(TrackingTypes.ScreenName.TRANSACTION_SUMMARY);
            isStarted = true;
            if (receiptPending) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                openReceipt(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    public BroadcastReceiver removeItemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getInt returns 0 when "mobileLineNumber" is missing.
                int mobileLineNumber = extras.getInt("mobileLineNumber");
                boolean success = extras.getBoolean("success");

                if (success) {
                    // On success the app commits the pending removal and the list is rebuilt. The
                    // remove buttons' enabled and clickable state then follows the new item count.
                    app.commitItemRemoval();
                    refreshItemList();
                    int numberOfItems = app.getSaleItemCount();

                    if (numberOfItems > 0) {
                        removeLastButton.setClickable(true);
                        removeLastButton.setEnabled(true);
                        removeAllButton.setClickable(true);
                        removeAllButton.setEnabled(true);
                    } else {
                        removeLastButton.setClickable(false);
                        removeLastButton.setEnabled(false);
                        removeAllButton.setClickable(false);
                        removeAllButton.setEnabled(false);
                    }
                    logger.warn(tag, "Successfully removed item: " + mobileLineNumber);
                } else {
                    // On failure the pending mark is cleared so the line can be removed again. The
                    // list is rebuilt again when the error dialog is dismissed.
                    app.setRemovalPending(mobileLineNumber, false);
                    ErrorCode errorCode = (ErrorCode) extras.get("errorCode");

                    AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errorCode, TransactionDetails.this);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            refreshItemList();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    logger.warn(tag, "Unsuccessfully removed item: " + mobileLineNumber);
                }
            } else
                Toast.makeText(TransactionDetails.this, "No extras on removeItemResponse", Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver sellItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent sellItemIntent) {
            Bundle extras = sellItemIntent.getExtras();
            if (extras != null) {
                boolean success = extras.getBoolean("success");
                if (success) {
                    // A sold line keeps the serial number only when the response carries one.
                    int mobileLineNumber = extras.getInt("mobileLineNumber");

                    String serialNumber = extras.getString("serialNumber");

                    if (serialNumber != null) {
                        app.setSerialNumber(mobileLineNumber, serialNumber);
                    }
                    refreshItemList();
                } else {
                    ErrorCode errorCode = (ErrorCode) extras.get("errorCode");
                    int mobileLineNumber = extras.getInt("mobileLineNumber");
                    // A failed sale drops the line from the app's list at once. A GenericError is
                    // shown as ITEM_ERROR_UNKNOWN.
                    app.removeSaleItem(mobileLineNumber);
                    refreshItemList();
                    if (errorCode.equals(ErrorCode.GenericError)) {
                        errorCode = ErrorCode.ITEM_ERROR_UNKNOWN;
                    }

                    AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errorCode, TransactionDetails.this);

                    builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // A response without extras is reported as an unknown item error.
                AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(ErrorCode.ITEM_ERROR_UNKNOWN, TransactionDetails.this);

                builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    private BroadcastReceiver fuelingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Appends the status text to the fueling label. This receiver is registered only in
            // demo mode with the status feature on.
            String textBuffer = intent.getStringExtra("FuelingStatus");

            titleView.setText(TransactionDetails.this.getString(R.string.congo_fueling) + textBuffer);
        }
    };

    private BroadcastReceiver resumingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the reconnecting spinner when a resume starts. transactionResumedReceiver
            // hides it.
            showReconnectingDialog();
        }
    };

    private BroadcastReceiver transactionResumedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideReconnectingDialog();
        }
    };

    private BroadcastReceiver receiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so no later broadcast acts on this screen. If the screen is
            // visible, the receipt opens now; otherwise receiptPending defers it to onStart.
            unregisterAllReceivers();
            if (isStarted) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                openReceipt(TransactionDetails.this);
            } else {
                receiptPending = true;
            }
        }
    };

    private BroadcastReceiver failReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterAllReceivers();
            Intent startIntent = new Intent(TransactionDetails.this, CongoPAPActivity.class);

            Bundle bundle = intent.getExtras();
            // The original extras are forwarded only when "isError" is present and true.
            // "finished" is always set on the intent to CongoPAPActivity.
            if ((bundle != null) && (bundle.get("isError") != null) && bundle.getBoolean("isError")) {
                startIntent.putExtras(bundle);
            }

            startIntent.putExtra("finished", true);
            TransactionDetails.this.startActivity(startIntent);
            TransactionDetails.this.finish();
        }
    };

    private BroadcastReceiver fuelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the fueling-complete-to-receipt timer and stops the fueling timer, then
            // reports the background interval gathered between authorization and fueling complete.
            statsTracker.startTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW, Long.valueOf(System.currentTimeMillis()));
            statsTracker.stopTimer(TrackingTypes.Timer.FUELING_TIME, System.currentTimeMillis());
            statsTracker.sendInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE);

            // With items or shopping enabled, the device vibrates for one second, this receiver
            // unregisters itself, and the finish state is prepared. Otherwise the screen goes
            // straight to WaitViewFinish.
            if (app.getSaleItemCount() > 0 || app.isShoppingEnabled()) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                unregisterReceiver(fuelReceiver);
                notesView.setText(getString(R.string.congo_exclude_tax));

                refreshItemList();
                // AutoFinalizeTimeout must be a decimal string of seconds. Long.parseLong throws
                // on null or non-numeric text.
                long timeoutSeconds = Long.parseLong((String) app.getFuelingInfo().get("AutoFinalizeTimeout"));

                // Example: 60 becomes 50, so finalizing is due at the fueling end time plus 50,000
                // ms. A value of 8 stays 8, and 0 stores 0.
                if (timeoutSeconds > 10) {// Leave a 10 second margin before the configured timeout.
                    timeoutSeconds -= 10;
                }

                if (timeoutSeconds > 0) {
                    long timeoutTimestamp = (timeoutSeconds * 1000) + app.getFuelingEndTime();
                    app.setAutoFinalizeTime(timeoutTimestamp);
                } else {//So the timestamp will not show up.
                    app.setAutoFinalizeTime(0);
                }
                // Must follow setAutoFinalizeTime, because showFuelingComplete reads that value to
                // start the countdown.
                showFuelingComplete();
                showFuelingDoneDialog();
                // With shopping enabled, the finish button becomes fully opaque and clickable.
                // Without it, finalizing starts at once.
                if (app.isShoppingEnabled()) {
                    Drawable buttonBackground = finishButton.getBackground();
                    buttonBackground.mutate().setAlpha(255);
                    finishButton.setBackgroundDrawable(buttonBackground);
                    finishButton.setClickable(true);
                } else {
                    finishAndWait();
                }
                if (advertisementTimer != null) {
                    advertisementTimer.cancel();
                    advertisementTimer = null;
                }
            } else {
                logger.debug(tag, "fuelReceiver - No sale items going to wait and finish...");
                startActivity(new Intent(TransactionDetails.this, WaitViewFinish.class));
                unregisterAllReceivers();
                finish();
            }
        }
    };

    /**
     * Returns false so touches are never consumed by this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent env) {
        // Every touch anywhere resets the idle advertisement countdown. The event is still
        // dispatched normally.
        if (advertisementTimer != null) {
            advertisementTimer.cancel();
            advertisementTimer = null;
        }

        if (app.isFueling()) {
            startAdvertisementTimer();
        }

        return super.dispatchTouchEvent(env);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back opens a notice instead of reaching super.onKeyDown, so the activity stays open.
            // Other keys get the default handling.
            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder builder = new AlertDialog.Builder(TransactionDetails.this);
                builder.setTitle(getResources().getString(R.string.congo_transaction_in_progress));
                builder.setMessage(getResources().getString(R.string.congo_cannot_come_back));
                builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                result = false;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
