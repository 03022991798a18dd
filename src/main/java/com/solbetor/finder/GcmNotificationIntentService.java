/*
 * Handles each intent on the IntentService worker thread, one at a time. An intent with a message
 * posts or replaces the single notification and then posts an event; an intent without one cancels
 * that notification. Either way, a wake lock tied to the intent is released at the very end, after
 * the notification work is done.
 */
package com.solbetor.finder;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.greenrobot.event.EventBus;

import com.MickeyMart.finder.R;
import com.solbetor.finder.models.map.events.EmptyHolderFour;
import com.solbetor.finder.screens.InitScreen;

/**
 * Shows a pushed message as a notification that opens the messages ("start messages"), asks a
 * running home screen to refresh its message count, and releases the wake lock
 * GcmBroadcastReceiver took. Started by start, it removes the notification because the messages
 * are on screen.
 */
public class GcmNotificationIntentService extends IntentService {
    /**
     * One fixed id, so each new message replaces the previous notification, and cancel removes
     * whichever one is shown.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmNotificationIntentService() {
        super("GcmNotificationIntentService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, GcmNotificationIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A null intent is handled like one from start: there is no message, so the notification
        // is cancelled.
        String message = intent != null ? intent.getStringExtra("message") : null;
        if (message == null) {
            manager.cancel(NOTIFICATION_ID);
        } else {
            Intent open = new Intent(this, InitScreen.class);
            open.putExtra("start messages", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request
            // code 0. FLAG_IMMUTABLE stops the intent's contents from being changed by whoever
            // fires it.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.sidebar_messages)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            manager.notify(NOTIFICATION_ID, builder.build());
            // A running home screen refreshes its message count.
            EventBus.getDefault().post(new EmptyHolderFour());
        }
        if (intent != null) {
            // For an intent that no WakefulBroadcastReceiver started, such as one from start,
            // there is no wake lock, and the call returns false.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
