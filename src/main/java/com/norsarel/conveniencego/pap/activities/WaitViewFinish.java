/*
 * Holds a pay-at-pump transaction at its fueling and finalize stage, then routes to the receipt
 * screens. onCreate registers non-exported receivers. If fueling is still in progress, it shows
 * the still-fueling view and waits for "fueling complete"; otherwise it calls finalizeTransaction
 * straight away. finalizeTransaction sends the finalize request as a demo broadcast or through
 * WebServiceTask, and the result comes back as broadcasts. "show receipt" opens
 * RollbackDiscountActivity or ReceiptView, "congo failure" opens CongoPAPActivity with error
 * extras, and "Finish menu" only closes this screen. inForeground and receiptPending hold back the
 * receipt navigation until onStart when the result arrives while the activity is stopped.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WaitViewFinish extends BaseActivity {

    private final String logTag = WaitViewFinish.class.getSimpleName();

    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private HashMap<String, String> storeInfo;
    private Button actionButton;
    private TextView messageView;
    private ImageView cautionImage;
    private ImageView swipeImage;
    private ImageView pumpImage;
    private TextView titleView;
    /**
     * Time of the last pause that was not caused by finishing. It stays null until such a pause
     * happens.
     */
    private Long pausedAt;
    /**
     * Set when "show receipt" arrives while the activity is stopped, so that onStart opens the
     * next screen.
     */
    private boolean receiptPending;
    /**
     * True from onStart until onStop.
     */
    private boolean inForeground;

    /**
     * On success, stores the serial number for the sale line given by mobileLineNumber when one is
     * present. On failure, removes that line and shows an error dialog. A broadcast with no extras
     * shows the unknown-item error.
     */
    private BroadcastReceiver sellItemResponseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                success = bundle.getBoolean("success");
                if (success) {
                    try {
                        app.getLastSaleItem().getString("carwash");
                    } catch (Exception e) {
                        // do nothing
                    }
                    int mobileLineNumber = bundle.getInt("mobileLineNumber");
                    if (bundle.getString("serialNumber") != null) {
                        app.setSerialNumber(mobileLineNumber, bundle.getString("serialNumber"));
                    }
                } else {
                    ErrorCode code = (ErrorCode) bundle.get("errorCode");
                    int mobileLineNumber = bundle.getInt("mobileLineNumber");
                    app.removeSaleItem(mobileLineNumber);
                    // GenericError is replaced by ITEM_ERROR_UNKNOWN, so the dialog shows the
                    // item-specific unknown error.
                    if (code.equals(ErrorCode.GenericError)) {
                        code = ErrorCode.ITEM_ERROR_UNKNOWN;
                    }

                    AlertDialog.Builder dialog = app.getErrorMessages().buildErrorDialog(code, WaitViewFinish.this);
                    dialog.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                }

            } else {
                AlertDialog.Builder dialog = app.getErrorMessages().buildErrorDialog(ErrorCode.ITEM_ERROR_UNKNOWN, WaitViewFinish.this);
                dialog.setPositiveButton(
                        (getResources().getString(R.string.congo_ok_button)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        }
    };


    /**
     * Closes the fueling timer, opens the receipt-view timer, sends the background interval, and
     * then unregisters itself before finalizing, so no later "fueling complete" broadcast reaches
     * it.
     */
    private BroadcastReceiver fuelingCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statsTracker.startTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW, System.currentTimeMillis());
            statsTracker.stopTimer(TrackingTypes.Timer.FUELING_TIME, System.currentTimeMillis());
            statsTracker.sendInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE);
            unregisterReceiver(fuelingCompleteReceiver);
            finalizeTransaction();
        }
    };

    /**
     * Sends the finalize request again on a "Finalize Transaction" broadcast. It builds the same
     * three parameters as finalizeTransaction but goes only through WebServiceTask, with no demo
     * branch and no change to the views.
     */
    private BroadcastReceiver finalizeTransactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = Commands.AnswerType.FINALIZE_TRANSACTION.getCommand();
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            HashMap<String, String> transactionInfo = app.getTransactionInfo();
            paramList.add(new BasicNameValuePair("CustomerId", transactionInfo.get("CustomerId")));
            paramList.add(new BasicNameValuePair("TransactionId", transactionInfo.get("TransactionNumber")));
            paramList.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
            WebServiceTask slt = new WebServiceTask(WaitViewFinish.this, app);
            slt.executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, command, Commands.CommandType.COMMAND_TYPE_TO_SITE, storeInfo.get("StoreKey"), paramList);
        }
    };

    /**
     * Registered only in finalizeTransaction. It unregisters itself and closes this activity
     * without opening another screen.
     */
    private BroadcastReceiver finishMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(finishMenuReceiver);
            finish();
        }
    };
    /**
     * Unregisters every receiver first, so later broadcasts do not act on the finishing activity.
     */
    private BroadcastReceiver congoFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceivers();

            Intent congoIntent = new Intent(WaitViewFinish.this, CongoPAPActivity.class);
            Bundle extras = intent.getExtras();
            // Incoming extras are copied only when isError is true. The three putExtra calls that
            // follow run afterwards, so they replace any incoming extras with the same keys.
            if (extras != null && extras.get("isError") != null && extras.getBoolean("isError")) {
                congoIntent.putExtras(extras);
            }
            congoIntent.putExtra("finished", true);
            congoIntent.putExtra("dialogType", "error");
            congoIntent.putExtra("messageType", "invalid result");

            startActivity(congoIntent);
            finish();
        }
    };

    /**
     * Unregisters every receiver and then navigates at once when in the foreground. Otherwise it
     * leaves the navigation to onStart through receiptPending.
     */
    private BroadcastReceiver showReceiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceivers();
            if (inForeground) {
                openNextScreen();
            } else {
                receiptPending = true;
            }

        }
    };


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!app.isInitialized()) {
            return;
        }
        setContentView(R.layout.wait_view_start);

        logger.warn(logTag);

        storeInfo = app.getStoreInfo();

        // These four stay registered until unregisterReceivers runs on failure, on a receipt
        // result or in onDestroy. "fueling complete" and "Finish menu" are registered only on
        // their own paths.
        registerReceiver(congoFailureReceiver, new IntentFilter("congo failure"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(showReceiptReceiver, new IntentFilter("show receipt"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(finalizeTransactionReceiver, new IntentFilter("Finalize Transaction"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(sellItemResponseReceiver, new IntentFilter("Sell Item response"), Context.RECEIVER_NOT_EXPORTED);

        receiptPending = false;
        titleView = (TextView) findViewById(R.id.title);
        pumpImage = (ImageView) findViewById(R.id.generic_pump);
        swipeImage = (ImageView) findViewById(R.id.generic_swipe);
        cautionImage = (ImageView) findViewById(R.id.generic_caution);
        messageView = (TextView) findViewById(R.id.message);
        actionButton = (Button) findViewById(R.id.button);

        // While fueling, the finalize request waits for the fueling-complete broadcast. Otherwise
        // it is sent from onCreate.
        if (app.isFueling()) {
            titleView.setText(getString(R.string.congo_please_wait_you_are_still_fueling));
            registerReceiver(fuelingCompleteReceiver, new IntentFilter("fueling complete"), Context.RECEIVER_NOT_EXPORTED);
            pumpImage.setVisibility(View.VISIBLE);
            swipeImage.setVisibility(View.INVISIBLE);
            cautionImage.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            actionButton.setVisibility(View.INVISIBLE);

        } else {
            finalizeTransaction();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers that were never registered are covered here, such as fuelingCompleteReceiver
        // when the transaction was not fueling, because unregisterReceivers swallows each
        // IllegalArgumentException.
        unregisterReceivers();
        View background = findViewById(R.id.wait_view_start_relativelayout);
        recycleView(background);
    }

    public void onResume() {
        super.onResume();
        if (!app.isInitialized()) {
            return;
        }
        // Adds the time spent away to the background interval. For example, a pause at 10,000 ms
        // and a resume at 13,500 ms add 3,500.
        if (pausedAt != null) {
            statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, (System.currentTimeMillis() - pausedAt));
        }
    }

    public void onPause() {
        super.onPause();
        // A pause that comes from finishing is not timed.
        if (!isFinishing()) {
            pausedAt = System.currentTimeMillis();
        }
    }

    /**
     * Each receiver is unregistered in its own try, so one that is not registered does not stop
     * the rest from being removed.
     */
    private void unregisterReceivers() {

        try {
            unregisterReceiver(fuelingCompleteReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

        try {
            unregisterReceiver(sellItemResponseReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

        try {
            unregisterReceiver(finishMenuReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

        try {
            unregisterReceiver(congoFailureReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

        try {
            unregisterReceiver(showReceiptReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

        try {
            unregisterReceiver(finalizeTransactionReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key shows a dialog and returns false without calling super, so the default back
        // handling in onKeyDown is bypassed. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle((getResources().getString(R.string.congo_transaction_in_progress)));
            alertDialogBuilder.setMessage((getResources().getString(R.string.congo_cannot_come_back)));
            alertDialogBuilder.setPositiveButton(
                    (getResources().getString(R.string.congo_ok_button)),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
            );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Switches the screen to the finalizing view and registers the "Finish menu" receiver before
     * the request is sent, so that the receiver is already listening when any reply comes back.
     */
    private void finalizeTransaction() {
        titleView.setText(getString(R.string.congo_finalizing_please_wait));
        String command = Commands.AnswerType.FINALIZE_TRANSACTION.getCommand();
        pumpImage.setVisibility(View.VISIBLE);
        swipeImage.setVisibility(View.INVISIBLE);
        cautionImage.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.INVISIBLE);

        registerReceiver(finishMenuReceiver, new IntentFilter("Finish menu"), Context.RECEIVER_NOT_EXPORTED);

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        HashMap<String, String> transactionInfo = app.getTransactionInfo();
        paramList.add(new BasicNameValuePair("CustomerId", transactionInfo.get("CustomerId")));
        paramList.add(new BasicNameValuePair("TransactionId", transactionInfo.get("TransactionNumber")));
        paramList.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

        // In demo mode, each parameter becomes a string extra on the demo broadcast, named
        // CustomerId, TransactionId and SequenceNumber.
        if (app.isDemoMode()) {
            Intent demoIntent = new Intent(Broadcasts.FINALIZE_TRANSACTION.getAction());
            for (NameValuePair nvp : paramList) {
                demoIntent.putExtra(nvp.getName(), nvp.getValue());
            }
            sendBroadcast(demoIntent);
        } else {
            WebServiceTask slt = new WebServiceTask(WaitViewFinish.this, app);
            slt.executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, command, Commands.CommandType.COMMAND_TYPE_TO_SITE, storeInfo.get("StoreKey"), paramList);
        }
    }

    protected void onStart() {
        super.onStart();
        statsTracker.sendView(TrackingTypes.ScreenName.FINALIZING_WAIT);
        inForeground = true;
        // A receipt result that arrived while the activity was stopped is opened here, once it is
        // visible again.
        if (receiptPending) {
            openNextScreen();
        }
    }

    protected void onStop() {
        super.onStop();
        inForeground = false;
    }

    private void openNextScreen() {
        // The rollback screen opens only when a summary exists and reports a rollback discount,
        // and that screen reads the same summary from app. Both branches finish this activity.
        if (app.getLineItemSummary() != null && app.getLineItemSummary().hasRollbackDiscount()) {
            Intent i = new Intent(this, RollbackDiscountActivity.class);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(this, ReceiptView.class);
            startActivity(i);
            finish();
        }
    }
}
