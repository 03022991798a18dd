/*
 * Answers the app's site commands locally for a demo transaction, with no network request. The
 * command receiver maps each action to a Broadcasts constant and handle() acts on it: it updates
 * AppController and sends the same local broadcasts a real site reply would. The authorize and
 * fuel runnables run on a main-looper Handler, so they run on the same thread as the receiver, one
 * after the other. Authorize schedules the first fuel tick, and each fuel tick schedules the next
 * until completeFueling(). The transaction id and the cent counters are static and are shared by
 * these steps.
 */
package com.norsarel.conveniencego.demo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Random;

/**
 * Plays the site for a demo site. It takes the Broadcasts that stand for the site commands and
 * answers with the same controller updates and broadcasts that WebServiceTask makes from the
 * site's replies: the transaction starts, is authorized two seconds after polling begins, fuels
 * fifty cents a second (reported as "Fueling Status Update") until the preset amount or
 * STOP_FUELING, and gets its receipt from ReceiptBuilder on finalize.
 */
public class DemoService extends Service {

    private static final long AUTH_DELAY = 2000;
    private static final long FUELING_TICK = 1000;
    private static final int CENTS_PER_TICK = 50;

    private final String tag = DemoService.class.getSimpleName();
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private AppController app;
    private ReceiptBuilder receiptBuilder;
    private Handler handler;
    private Random random = new Random();

    // Static: a suspend stops the service, and the demo transaction goes on after the resume.
    private static int transactionId;
    private static int presetCents;
    private static int fueledCents;

    private final Runnable authorize = new Runnable() {
        @Override
        public void run() {
            HashMap<String, String> auth = new HashMap<String, String>();
            auth.put("MerchRestrictions", "0");
            auth.put("MaxTaxReserve", "0.08");
            auth.put("MerchAuthLimit", "50");
            // Integer division drops the cents before the fixed 50 is added: a preset of 2075
            // cents gives 20 + 50 = "70".
            auth.put("TotalAuthLimit", String.valueOf(presetCents / 100 + 50));
            app.setAuthComplete(auth);
            send(new Intent("Auth complete"));
            // Fueling starts only once authorization has been reported; each tick then schedules
            // the next one itself.
            handler.postDelayed(fuel, FUELING_TICK);
        }
    };

    private final Runnable fuel = new Runnable() {
        @Override
        public void run() {
            // Math.min keeps the last tick from passing the preset: a preset of 125 cents reads
            // 50, 100, then 125, and the third tick completes.
            fueledCents = Math.min(fueledCents + CENTS_PER_TICK, presetCents);
            Intent status = new Intent("Fueling Status Update");
            // The amount is formatted in dollars with a leading space, so 125 cents becomes "
            // $1.25".
            status.putExtra("FuelingStatus", String.format(" $%.2f", fueledCents / 100.0));
            send(status);
            if (fueledCents >= presetCents) {
                completeFueling();
            } else {
                handler.postDelayed(fuel, FUELING_TICK);
            }
        }
    };

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text after the last dot of the action must be the exact name of a Broadcasts
            // constant, or valueOf throws IllegalArgumentException.
            handle(Broadcasts.valueOf(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)), intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn(tag);
        app = AppController.getInstance();
        receiptBuilder = ReceiptBuilder.getInstance(getApplicationContext());
        // The main looper makes the delayed runnables run on the thread that delivers the
        // receiver's broadcasts, so handle() and the ticks never run at the same time.
        handler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        // One receiver listens for every command action; onDestroy unregisters it.
        for (Broadcasts broadcast : Broadcasts.values()) {
            filter.addAction(broadcast.getAction());
        }
        BaseActivity.registerNotExported(this, commandReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service if it kills it; the static transaction state is
        // what a later instance continues from.
        return START_NOT_STICKY;
    }

    private void handle(Broadcasts command, Intent intent) {
        logger.debug(tag, "Demo command " + command);
        switch (command) {
            case START_TRANSACTION:
                transactionId = receiptBuilder.nextSequence();
                // Rounding to the nearest cent, a PresetAmount of "20.75" becomes 2075; a missing
                // or non-numeric extra throws from parseDouble.
                presetCents = (int) Math.round(Double.parseDouble(intent.getStringExtra("PresetAmount")) * 100);
                // Resets the counter the fuel ticks add to, so a new transaction starts from zero.
                fueledCents = 0;
                HashMap<String, String> info = new HashMap<String, String>();
                info.put("TransactionNumber", String.valueOf(transactionId));
                info.put("CustomerId", "DEMO-" + transactionId);
                app.setTransactionInfo(info);
                send(new Intent("Transaction has started"));
                break;
            case POLLING:
                app.setPollingServiceRunning(true);
                // Authorization follows polling after AUTH_DELAY.
                handler.postDelayed(authorize, AUTH_DELAY);
                break;
            case STOP_FUELING:
                if (app.isFueling()) {
                    // The pending tick is removed first, so it cannot run and complete the fueling
                    // a second time.
                    handler.removeCallbacks(fuel);
                    completeFueling();
                }
                break;
            case SELL_ITEM:
                sellItem(Integer.parseInt(intent.getStringExtra("MobileLineNumber")));
                break;
            case REMOVE_ITEM:
                int lineNumber = Integer.parseInt(intent.getStringExtra("MobileLineNumber"));
                receiptBuilder.removeItem(transactionId, lineNumber);
                app.removeSaleItem(lineNumber);
                Intent removed = new Intent("Remove Item response");
                removed.putExtra("success", true);
                removed.putExtra("mobileLineNumber", lineNumber);
                send(removed);
                break;
            case ANSWER_YESNO:
                receiptBuilder.setTransactionFlag(transactionId, intent.getStringExtra("Answer"));
                break;
            case ANSWER_NUMERIC:
                break;
            case FINALIZE_TRANSACTION:
                receiptBuilder.createSale(transactionId);
                // The total is the fueled cents plus the item subtotal in cents: 1000 fueled and
                // 350 in items give "1350".
                app.setTransactionTotal(String.valueOf(fueledCents + app.getSubtotalInCents()));
                send(new Intent("show receipt"));
                break;
            case RESUME_TRANSACTION:
                app.setPollingServiceRunning(true);
                app.setResumingTransaction(false);
                send(new Intent("transaction resumed"));
                // With no TotalAuthLimit in the transaction info, authorization is scheduled
                // again. Otherwise ticking resumes, but only while the controller reports fueling.
                if (app.getTransactionInfo().get("TotalAuthLimit") == null) {
                    handler.postDelayed(authorize, AUTH_DELAY);
                } else if (app.isFueling()) {
                    handler.postDelayed(fuel, FUELING_TICK);
                }
                break;
            case STOP_SERVICE:
                stopSelf();
                break;
        }
    }

    private void completeFueling() {
        double price = DeviceInfo.getInstance(this).getFuelData().getPrice();
        HashMap<String, String> fueling = new HashMap<String, String>();
        fueling.put("TotalFuelInCents", String.valueOf(fueledCents));
        // Volume is fueledCents × 10 ÷ price, rounded: 1000 cents at a price of 3.5 gives 10000 /
        // 3.5 ≈ 2857.14, which is sent as "2857".
        fueling.put("TotalFuelVolume3Dec", String.valueOf(Math.round(fueledCents * 10 / price)));
        fueling.put("AutoFinalizeTimeout", "120");
        app.setFuelingComplete(fueling);
        // Marking the transaction fueled comes before the broadcast, so receivers of "fueling
        // complete" see the new state.
        app.setFueled(true);
        send(new Intent("fueling complete"));
    }

    /**
     * The item is the one Menu added to the controller under this line number; a car wash gets a
     * six digit wash code as its serial number.
     */
    private void sellItem(int lineNumber) {
        Intent response = new Intent("Sell Item response");
        response.putExtra("mobileLineNumber", lineNumber);
        response.putExtra("success", true);
        for (JSONObject sell : app.getSaleItems()) {
            // Every sale item with this line number is handled; the response is sent once after
            // the loop, with success true whether or not one matched.
            if (sell.optInt("mobileLineNumber") == lineNumber) {
                try {
                    if (sell.optBoolean("sellCarWash")) {
                        // The random number is zero-padded to six digits, so 4217 becomes
                        // "004217".
                        String code = String.format("%06d", random.nextInt(1000000));
                        // The code is put on the controller's own item as well as in the response.
                        sell.put("serialNumber", code);
                        response.putExtra("serialNumber", code);
                    }
                    // The receipt gets a copy parsed from the item's text, so later changes to the
                    // controller's item do not reach it.
                    receiptBuilder.addItem(transactionId, new JSONObject(sell.toString()));
                } catch (JSONException e) {
                    logger.info(tag, "Error copying the sold item", e);
                }
            }
        }
        send(response);
    }

    private void send(Intent intent) {
        // Naming the package limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Both runnables are removed so no tick or authorization runs after the service is gone;
        // the static counters stay as they are.
        handler.removeCallbacks(authorize);
        handler.removeCallbacks(fuel);
        unregisterReceiver(commandReceiver);
        app.setPollingServiceRunning(false);
        logger.info(tag);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
