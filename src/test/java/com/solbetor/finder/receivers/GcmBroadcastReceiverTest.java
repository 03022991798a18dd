/*
 * Follows a push message from broadcast to opened screen. The launch flow is taken to the
 * notification prompt, the prompt accepted and the home screen built before the push is sent. The
 * receiver only queues GcmNotificationIntentService, so the test runs that service by hand,
 * because Robolectric does not run started services itself. The notification's content intent is
 * then replayed into a new InitScreen, which must forward to MessagesScreen and finish itself.
 */
package com.solbetor.finder.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.solbetor.finder.GcmNotificationIntentService;
import com.solbetor.finder.screens.InitScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.messages.MessagesScreen;
import com.solbetor.finder.startup.LaunchFlowTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push, once notifications are accepted at start-up: the receiver hands it to the notification
 * service, whose notification opens the messages over the running home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    @Test
    public void aPushShowsANotificationThatOpensTheMessages() throws Exception {
        InitScreen init = LaunchFlowTest.startToPrompt();
        LaunchFlowTest.prompt().getActionButton(DialogAction.POSITIVE).performClick();
        Robolectric.buildActivity(MainScreen.class, StartTest.waitForNextActivity(init, 20000)).setup();
        StartTest.idle(1000);

        Application app = RuntimeEnvironment.getApplication();
        // An ordered broadcast with the receive action and the message text as an extra.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Double points today"), null);
        StartTest.idle(300);
        // The receiver must start the service rather than post the notification itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmNotificationIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(GcmNotificationIntentService.class, service).handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, which also shows that start-up posted none of its own.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Double points today", shadowOf(notification).getContentText().toString());

        // The saved intent is the one the notification's PendingIntent wraps.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        InitScreen opened = Robolectric.buildActivity(InitScreen.class, open).setup().get();
        Intent next = StartTest.waitForNextActivity(opened, 5000);
        assertEquals(MessagesScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(opened.isFinishing());
    }
}
