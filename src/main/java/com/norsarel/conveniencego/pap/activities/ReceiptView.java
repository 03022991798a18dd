/*
 * Shows a purchase receipt, either the one just completed or one reopened from purchase history,
 * and lets the user email it or have the pump print it. onCreate builds a PurchaseRecord from
 * intent extras or from the app's current store and transaction maps, fills the text views, reads
 * the profile's email and auto-email setting, and wires the buttons. Email and print each send a
 * local command through WebServiceTask after registering failReceiver, whose broadcast replaces
 * the confirmation with an error dialog. The pastPurchase flag, set once in onCreate, chooses
 * where Done and Back lead and hides the print and done controls.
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
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.core.model.profile.CustomerProfile;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.data.PurchaseRecord;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.profile.cards.ProfileManager;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * onCreate, onStart and onResume return early when the app reports it is not initialized, and in
 * that case the layout, receipt and buttons are never set up.
 */
public class ReceiptView extends BaseActivity {
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();

    private final String tag = ReceiptView.class.getSimpleName();
    /**
     * Read only when building a record for the current purchase; the keys used are StoreKey,
     * StoreName, the address parts, TransactionNumber and CustomerId.
     */
    private HashMap<String, String> storeDetails;
    private HashMap<String, String> transactionDetails;
    /**
     * True only when a receipt was loaded from history extras; it sends Done and Back to
     * PastPurchases, skips saving and auto-email, and hides printing.
     */
    private boolean pastPurchase = false;
    private PurchaseRecord receipt = null;
    /**
     * Comes from the profile or from the email dialog; null or empty makes the email button open
     * the dialog instead of sending.
     */
    private String emailAddress;

    private Button emailButton;
    private Button printButton;

    /**
     * Lets onResume tell the first resume after onCreate from later ones, after which printing is
     * disabled.
     */
    private boolean firstResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!app.isInitialized()) return;
        setContentView(R.layout.receipt_view);
        statsTracker.sendInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW);

        // This receiver stays registered for the activity's whole life and is removed in
        // onDestroy.
        registerAppReceiver(sellItemReceiver, new IntentFilter("Sell Item response"));

        firstResume = true;

        storeDetails = app.getStoreInfo();
        transactionDetails = app.getTransactionInfo();

        boolean autoEmail = false;
        try {
            // Trying to load a purchase from past purchases
            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, getExtras returns null and this call throws into the
            // catch below, which builds the record from the current transaction just as the else
            // branch does.
            if (extras.containsKey("isPastPurchase")) {

                app.setHistoryReceipt(true);
                // A history receipt can arrive as JSON text or as a stored record object, and JSON
                // wins when both are present. Bad JSON throws into the catch, so the current
                // transaction is shown with pastPurchase still false, though setHistoryReceipt was
                // already called with true.
                if (extras.containsKey("pastPurchaseJson")) {
                    String jsonPurchase = extras.getString("pastPurchaseJson");
                    receipt = new PurchaseRecord(new JSONObject(jsonPurchase));
                    pastPurchase = true;
                } else if (extras.containsKey("pastPurchaseObject")) {
                    receipt = (PurchaseRecord) extras.get("pastPurchaseObject");
                    pastPurchase = true;
                }
            } else {
                // Trying to show a receipt after a purchase
                receipt = new PurchaseRecord();
                receipt.setReceiptText(app.getReceiptText());
                receipt.setTransactionNumber(transactionDetails.get("TransactionNumber"));
                receipt.setCustomerId(transactionDetails.get("CustomerId"));
                receipt.setStoreKey(storeDetails.get("StoreKey"));
                receipt.setStoreName(storeDetails.get("StoreName"));
                receipt.setDemoMode(app.isDemoMode());
                // The address becomes four display lines: store name, two street lines, then city,
                // state and postal joined as "Town,ST 12345", with a comma and no space before the
                // state.
                receipt.setStoreAddress(new String[]{receipt.getStoreName(), storeDetails.get("AddressLine1"), storeDetails.get("AddressLine2"), storeDetails.get("City") + "," + storeDetails.get("State") + " " + storeDetails.get("Postal")});
                receipt.setCarwash(app.getCarwash());
            }
        } catch (Exception e) {
            receipt = new PurchaseRecord();
            receipt.setReceiptText(app.getReceiptText());
            receipt.setTransactionNumber(transactionDetails.get("TransactionNumber"));
            receipt.setCustomerId(transactionDetails.get("CustomerId"));
            receipt.setStoreKey(storeDetails.get("StoreKey"));
            receipt.setStoreName(storeDetails.get("StoreName"));
            receipt.setDemoMode(app.isDemoMode());
            receipt.setStoreAddress(new String[]{receipt.getStoreName(), storeDetails.get("AddressLine1"), storeDetails.get("AddressLine2"), storeDetails.get("City") + "," + storeDetails.get("State") + " " + storeDetails.get("Postal")});
            receipt.setCarwash(app.getCarwash());
        }

        ((TextView) findViewById(R.id.receiptText)).setText(receipt.getReceiptText());
        // Carwash text is shown only when the record has some; otherwise the view is removed from
        // the layout entirely.
        if (receipt.getCarwash() != null) {
            ((TextView) findViewById(R.id.carwashText)).setText(receipt.getCarwash());
        } else {
            ((TextView) findViewById(R.id.carwashText)).setVisibility(View.GONE);
        }

        // Any failure reading the profile is swallowed, leaving emailAddress null and autoEmail
        // false, so the receipt still shows and the email button falls back to the dialog.
        try {
            CustomerProfile profile = ProfileManager.getInstance(this).getProfile();

            if (profile.getEmail() != null) {
                emailAddress = profile.getEmail();
            }
            autoEmail = profile.isAutoEmail();

        } catch (Exception e) {

        }

        // Only a fresh purchase stops the completion timer and writes the record under the cache
        // directory; reopening a history receipt saves nothing.
        if (!pastPurchase) {
            statsTracker.stopTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW, System.currentTimeMillis());
            PurchaseRecord record = new PurchaseRecord();
            record.save(receipt, getCacheDir().getAbsolutePath(), true);
        }

        emailButton = (Button) findViewById(R.id.emailReceipt);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.EMAIL_RECEIPT, "Button pressed", 0);
                // With no stored address the dialog collects one; a demo receipt never reaches the
                // web service and only disables the button with a toast.
                if (emailAddress == null || emailAddress.equals("")) {
                    showEmailDialog();
                } else {
                    if (!receipt.isDemoMode()) {
                        sendEmailReceipt(emailAddress);
                    } else {
                        disableButton(emailButton);
                        Toast.makeText(ReceiptView.this,
                                "Electronic receipt does not actually send in demo mode: " + emailAddress, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        printButton = (Button) findViewById(R.id.printReceipt);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.PRINT_RECEIPT, "Button pressed", 0);
                printReceipt();
            }
        });

        // Auto-email goes through performClick so it follows the tap path: a stored address is
        // sent at once, while no address opens the dialog. The event is logged as Auto Email in
        // both cases.
        if (autoEmail && !pastPurchase) {
            if (!receipt.isDemoMode()) {
                emailButton.performClick();

                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.EMAIL_RECEIPT, "Auto Email", 0);

            } else {
                disableButton(emailButton);
                Toast.makeText(this, "Electronic receipt does not actually send in demo mode: " + emailAddress, Toast.LENGTH_SHORT).show();
            }
        }


        Button doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh purchase returns to CongoPAPActivity with finished set to true, a
                // history receipt to the history list; both paths finish this screen.
                if (!pastPurchase) {
                    Intent intent = new Intent(ReceiptView.this, CongoPAPActivity.class);
                    intent.putExtra("finished", true);
                    logger.debug(tag, "Done fueling coming back to initial activity");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(ReceiptView.this, PastPurchases.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // INVISIBLE keeps the print button's space in the layout, while GONE collapses the done
        // button and its container.
        if (pastPurchase) {
            printButton.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.GONE);
            findViewById(R.id.linearLayout_done2).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!app.isInitialized()) return;
        // Sent on every start, so coming back from another app counts as another receipt view.
        statsTracker.sendView(TrackingTypes.ScreenName.RECEIPT);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!app.isInitialized()) return;
        // The scroll is queued on each resume, so the receipt moves back to the total whenever the
        // screen returns.
        scrollToTotal();
        if (!(app.isPrintEnabled())) {
            disableButton(printButton);
        }


        // Printing is allowed only during the first resume; any later resume disables the print
        // button even if it was never pressed.
        if (firstResume) {
            firstResume = false;
        } else {
            disableButton(printButton);
        }

    }

    /**
     * From Android 13 the export flag can be passed, and registerNotExported takes the older form.
     * Not exported means only broadcasts from this app reach these receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Both receivers in this class are registered through here, each for one in-app action
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerNotExported(this, receiver, filter);
        }
    }

    private void disableButton(Button button) {
        // Clearing both flags stops the button from responding, and the dim drawable at alpha 128
        // of 255 draws it half transparent.
        button.setClickable(false);
        button.setEnabled(false);
        logger.debug(tag, button.getText().toString());
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_button));
        button.getBackground().setAlpha(128);
    }

    @Override
    public void onPause() {
        super.onPause();
        // failReceiver is registered only after an email or print request, so unregistering
        // without one throws IllegalArgumentException, which is ignored. A failure broadcast sent
        // while the screen is paused is not received.
        try {
            unregisterReceiver(failReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Uses a custom layout with its own buttons, so the dialog stays open until a valid address is
     * sent or dismiss is pressed.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.email_dialog, null);

        builder.setView(dialogView);
        final AlertDialog emailDialog = builder.create();

        ((Button) dialogView.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entered = ((EditText) dialogView.findViewById(R.id.emailEntry)).getText().toString();
                // An invalid entry only shows the prompt message and keeps the dialog open; a
                // valid one is stored in emailAddress, which failReceiver later quotes, and is
                // sent right away.
                if (!isValidEmail(entered)) {
                    ((TextView) dialogView.findViewById(R.id.message)).setText(getString(R.string.congo_please_use_valid_email));
                } else {
                    emailAddress = entered;
                    sendEmailReceipt(emailAddress);
                    emailDialog.dismiss();
                }
            }
        });
        ((Button) dialogView.findViewById(R.id.dismissButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailDialog.dismiss();
            }
        });
        emailDialog.show();
    }

    private boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and returns true after navigating like the Done button; every other key
        // gets the default handling.
        boolean b = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!pastPurchase) {
                Intent intent = new Intent(ReceiptView.this, CongoPAPActivity.class);
                intent.putExtra("finished", true);
                logger.debug(tag, "Key down, coming back to original activity");
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, PastPurchases.class);
                startActivity(intent);
                finish();
            }
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }

    /**
     * Broadcast Receiver for the sell item response. On success, records the
     * serial number of the line; on failure, shows an error.
     */
    private BroadcastReceiver sellItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // log status of purchase and notify user
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("success")) {

                    // The line number names the sale item this response belongs to; a success
                    // without a serial number changes nothing.
                    int lineNumber = bundle.getInt("mobileLineNumber");
                    if (bundle.getString("serialNumber") != null) {
                        app.setSerialNumber(lineNumber, bundle.getString("serialNumber"));
                    }

                } else {

                    ErrorCode errorCode = (ErrorCode) bundle.get("errorCode");
                    int lineNumber = bundle.getInt("mobileLineNumber");
                    // The failed item is removed from the sale before the alert, and the generic
                    // error is narrowed to the unknown item error for the dialog text.
                    app.removeSaleItem(lineNumber);

                    if (errorCode.equals(ErrorCode.GenericError)) {
                        errorCode = ErrorCode.ITEM_ERROR_UNKNOWN;
                    }

                    // generate alert
                    AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errorCode, ReceiptView.this);
                    builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // Item purchased failure, notify user
                // generate alert
                AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(ErrorCode.ITEM_ERROR_UNKNOWN, ReceiptView.this);
                builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * Holds the last email confirmation so failReceiver can dismiss it when a failure arrives;
     * print confirmations are not kept here.
     */
    AlertDialog dialog;

    /**
     * Send email
     */
    private void sendEmailReceipt(String email) {

        // The button is disabled before anything else, so a second tap cannot send the receipt
        // again from this screen.
        disableButton(emailButton);

        String commandName = Commands.AnswerType.EMAIL_RECEIPT.getCommand();
        // get URL params
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("TransactionId", receipt.getTransactionNumber()));
        params.add(new BasicNameValuePair("EmailAddress", email));
        params.add(new BasicNameValuePair("CustomerId", receipt.getCustomerId()));
        params.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
        // The failure receiver is registered before the request starts, so a failure broadcast
        // sent afterwards can reach it.
        registerAppReceiver(failReceiver, new IntentFilter("congo failure"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Demo mode is decided here by the app-wide flag, not by the receipt's own demo flag that
        // the click handler checks.
        if (AppController.getInstance().isDemoMode()) {
            builder.setTitle(getResources().getString(R.string.congo_receipt_emailed));
            builder.setMessage("Electronic receipt does not actually send in demo mode: " + email);
        } else {

            // The request runs on the shared thread pool, and the confirmation below is shown at
            // once without waiting for a reply; only a failure broadcast replaces it.
            new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, commandName, 
					Commands.CommandType.COMMAND_TYPE_LOCAL,
					receipt.getStoreKey(), params);
            builder.setTitle(getResources().getString(R.string.congo_receipt_emailed));
            builder.setMessage(getResources().getString(R.string.congo_receipt_sent_to) + email);
        }


        builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Stored in the field rather than a local so failReceiver can close it.
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Ask the pump to print the receipt
     */
    private void printReceipt() {

        // Disabled first so each screen sends one print command; onResume also disables it on any
        // later resume.
        disableButton(printButton);

        String commandName = Commands.AnswerType.PRINT_RECEIPT_AT_PUMP.getCommand();
        // get URL params
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("CustomerId", receipt.getCustomerId()));
        params.add(new BasicNameValuePair("TransactionId", receipt.getTransactionNumber()));
        params.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));

        registerAppReceiver(failReceiver, new IntentFilter("congo failure"));
        // Uses the same local command path as email, keyed by the receipt's store key. The
        // confirmation below is shown through builder.show with no reference kept, so a failure
        // dialog opens over it.
        new WebServiceTask(this, app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR, commandName, 
				Commands.CommandType.COMMAND_TYPE_LOCAL, 
				receipt.getStoreKey(), params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.congo_printing_receipt));
        builder.setMessage(getResources().getString(R.string.congo_check_pump_for_receipt));
        builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Receiver for a failed email or print request; shows the error.
     */
    private BroadcastReceiver failReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            ErrorCode errorCode;
            // A failure without an error code falls back to the application error text.
            if (bundle.get("errorCode") != null) {
                errorCode = (ErrorCode) bundle.get("errorCode");
            } else {
                errorCode = ErrorCode.APPLICATION_ERROR;
            }

            // Closes the email confirmation, if still showing, before the error appears.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // get dialog for error code from info object.
            final AlertDialog.Builder builder = AppController.getInstance().getErrorMessages().buildErrorDialog(errorCode, ReceiptView.this);

            // For a history receipt the error text is replaced by the email error message plus the
            // address; printing is hidden in that mode, so this covers email failures.
            if (pastPurchase) {
                builder.setMessage(getString(R.string.congo_error_sending_email_show_receipt) + " " + emailAddress);
            }
            // Show the alert dialog
            builder.setCancelable(false);
            // The dialog is not cancelable, so this OK button is the only way to close it.
            builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    };


    /**
     * Scrolls toward the line holding a marker text by treating each receipt line as an equal
     * share of the scroll view's measured height.
     */
    private void scrollToTotal() {
        String receiptText = receipt.getReceiptText();
        if (receiptText != null) {
            final String lines[] = receiptText.split("\r\n");
            logger.debug(tag, "lines: " + lines.length);
            if (lines != null && lines.length > 0) {
                final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                // Posting runs the scroll later on the UI thread instead of inside onResume, when
                // the view may not be measured yet.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean found = false;
                            int lineScrollTo = 0;
                            for (String line : lines) {
                                lineScrollTo++;
                                // Each line is lowercased before the check, so the marker resource
                                // must be lowercase to match; lineScrollTo ends as the one-based
                                // index of the first matching line.
                                if (line.toLowerCase().contains(getString(R.string.congo_scrollto_text)))
                                {
                                    found = true;
                                    break;
                                }

                            }

                            // If the second marker is also absent, the loop runs to the end with
                            // lineScrollTo equal to the line count, which the check below treats
                            // as no match.
                            if (!found) {
                                // fall back to the second marker, counting from the top again
                                lineScrollTo = 0;
                                for (String line : lines) {
                                    lineScrollTo++;
                                    if (line.toLowerCase().contains(getString(R.string.congo_scrollto_text2)))
                                    {
                                        break;
                                    }

                                }
                            }

                            if (lineScrollTo != lines.length) {
                                logger.debug(tag, "Max Scroll " + scrollView.getMaxScrollAmount());
                                logger.debug(tag, "height " + scrollView.getHeight());
                                logger.debug(tag, "Max height " + scrollView.getMeasuredHeight());
                                logger.debug(tag, "Total Sale is on line: " + lineScrollTo);
                                int scroll = (lineScrollTo * scrollView.getMeasuredHeight()) / lines.length;
                                logger.debug(tag, "scroll " + scroll);
                                scrollView.scrollTo(0, scroll);
                            }
                        } catch (Exception exception) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes both receivers by name through the base class helper, including failReceiver, which
     * may not be registered at this point.
     */
    private void unregisterReceivers() {
        unregisterReceiverSafely("sellItemResponse", sellItemReceiver);
        unregisterReceiverSafely("failReceiver", failReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Receivers are removed after the base onDestroy, then the receipt layout tree is passed
        // to recycleView.
        unregisterReceivers();
        logger.debug(tag, "onDestroy()");
        recycleView(findViewById(R.id.receipt_relativelayout));

    }
}
