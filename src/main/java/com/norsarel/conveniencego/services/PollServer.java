/*
 * Runs the request loop that asks the site for the state of the current transaction. Each poll
 * builds TransactionId, CustomerId and a fresh sequence number from AppController's transaction
 * info. It hands the POLL command to a new WebServiceTask with the store key. The service marks
 * polling as running on create and clears the mark on destroy. Two not-exported receivers,
 * registered while the service lives, tie the broadcasts to poll() and stopSelf().
 */
package com.norsarel.conveniencego.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.Commands;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.util.SequenceNumbers;
import com.norsarel.conveniencego.webservice.WebServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Polls the site for the state of the running transaction. Each start sends one POLL; the reply
 * handler of WebServiceTask asks for the next one with a "Next Poll" broadcast a second later.
 * "Stop poll" or stopService ends the polling.
 */
public class PollServer extends Service {

    private final String tag = PollServer.class.getSimpleName();
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private AppController app;

    private BroadcastReceiver nextPollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            poll();
        }
    };

    private BroadcastReceiver stopPollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn(tag);
        app = AppController.getInstance();
        // Set here, not in onStartCommand, so the flag is true for as long as the service exists,
        // across repeated starts.
        app.setPollingServiceRunning(true);
        BaseActivity.registerNotExported(this, nextPollReceiver, new IntentFilter("Next Poll"));
        BaseActivity.registerNotExported(this, stopPollReceiver, new IntentFilter("Stop poll"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command sends one poll, so a start while polling is already running adds an
        // extra poll.
        poll();
        return START_NOT_STICKY;
    }

    private void poll() {
        HashMap<String, String> transactionInfo = app.getTransactionInfo();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("TransactionId", transactionInfo.get("TransactionNumber")));
        params.add(new BasicNameValuePair("CustomerId", transactionInfo.get("CustomerId")));
        // Each request takes a new sequence number, including polls started by "Next Poll".
        params.add(new BasicNameValuePair("SequenceNumber", SequenceNumbers.next()));
        // A new task for each poll, on the thread pool executor, so it runs in parallel with other
        // requests rather than waiting in the serial queue.
        new WebServiceTask(getApplicationContext(), app).executeOnExecutor(WebServiceTask.THREAD_POOL_EXECUTOR,
                Commands.AnswerType.POLL.getCommand(), Commands.CommandType.COMMAND_TYPE_TO_SITE,
                app.getStoreInfo().get("StoreKey"), params);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(nextPollReceiver);
        unregisterReceiver(stopPollReceiver);
        // Cleared after the receivers are gone, matching the flag set in onCreate.
        app.setPollingServiceRunning(false);
        logger.info(tag);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
