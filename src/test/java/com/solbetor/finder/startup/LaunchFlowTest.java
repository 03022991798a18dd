/*
 * Covers the notification question InitScreen asks when the stored GCM registration is older than
 * the app. startToPrompt seeds that state and waits for the dialog. Each test answers it, then
 * checks the local preferences and the registration id the server holds for the device. Accepting
 * must store the id GoogleCloudMessaging hands out and send it to the server; declining must clear
 * the server's id, and a push received afterwards must start no service. The server is polled
 * through FinderApiServer.registrationId because registration runs in the background.
 */
package com.solbetor.finder.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.screens.InitScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.FinderApiServer;

/**
 * The notification question at start-up, asked of a device that holds a GCM registration from an
 * earlier version of the app: yes registers with GCM and sends the id to the server, no clears the
 * server's registration and drops pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @Test
    public void acceptingRegistersWithGcmAndTheServer() throws Exception {
        InitScreen init = startToPrompt();
        // The positive button is the yes answer.
        prompt().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(MainScreen.class.getName(), StartTest.waitForNextActivity(init, 20000).getComponent().getClassName());
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // Registers again with the same sender to learn the id the app is expected to have stored
        // and sent.
        String id = GoogleCloudMessaging.getInstance(init).register("YOUR_GCM_SENDER_ID");
        // The server's copy is awaited first; only then are the preferences checked.
        waitForServerRegistration(prefs.getDeviceId(), id);
        assertEquals(id, prefs.getRegistrationId());
        assertTrue(prefs.isNotificationsAccepted());
    }

    @Test
    public void decliningClearsTheRegistrationAndDropsPushes() throws Exception {
        InitScreen init = startToPrompt();
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // The earlier version had sent its id to the server.
        post("/Services/MobileApp/Notifications/AndroidRegistrationIdSet",
                "{\"DeviceId\":\"" + prefs.getDeviceId() + "\",\"RegistrationId\":\"APA91b-earlier\"}");
        assertEquals("APA91b-earlier", FinderApiServer.registrationId(prefs.getDeviceId()));
        prompt().getActionButton(DialogAction.NEGATIVE).performClick();

        assertEquals(MainScreen.class.getName(), StartTest.waitForNextActivity(init, 20000).getComponent().getClassName());
        // A null expected value means the server must hold no registration for the device.
        waitForServerRegistration(prefs.getDeviceId(), null);
        assertFalse(prefs.isNotificationsAccepted());

        Application app = RuntimeEnvironment.getApplication();
        // Drains the services queued during start-up so the check below sees only what the push
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // Services of the start-up.
        }
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Double points today");
        // Delivered as the GCM receive broadcast; with notifications declined, it must start no
        // service.
        app.sendOrderedBroadcast(push, null);
        StartTest.idle(300);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Starts the app on a device registered by an earlier version, up to the question. */
    public static InitScreen startToPrompt() throws Exception {
        // Makes sure the local server is running, since another test may have stopped or replaced
        // it.
        FinderApiServer.start();
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.setRegistrationId("APA91b-earlier");
        // The stored registration version -5 makes the held registration look like an earlier
        // version's, which is what makes start-up ask the question.
        prefs.setRegistrationVersion(-5);
        InitScreen init = StartTest.launchInit();
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s; prompt() returns null until the question is on screen.
        while (prompt() == null && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertTrue(prompt() != null);
        return init;
    }

    /** The question, when it is the dialog on screen. */
    public static MaterialDialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matched on its exact content text, so any other MaterialDialog, or this one once
        // dismissed, yields null.
        return dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getContentView() != null
                && "Get notified about new messages and deals?".equals(((MaterialDialog) dialog).getContentView().getText().toString())
                ? (MaterialDialog) dialog : null;
    }

    private static void waitForServerRegistration(String deviceId, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // String.valueOf lets null take part in the comparison, so the loop also ends once both
        // sides are null.
        while (!String.valueOf(expected).equals(String.valueOf(FinderApiServer.registrationId(deviceId)))
                && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertEquals(expected, FinderApiServer.registrationId(deviceId));
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + FinderApiServer.PORT + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response completes the request; HttpURLConnection throws on an error status.
        connection.getInputStream().close();
    }
}
