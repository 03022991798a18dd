/*
 * Starts pay at register for a company the mobile API does not know. The test checks that an error
 * alert appears, that no next screen is started, and that the alert's button finishes the
 * activity. register, waitForNextActivity and idle are package-visible helpers. register starts
 * the mobile API server, resets AppController state and registers the SDK, then waits for success.
 * idle runs the main looper around a real sleep, so work done on other threads can post back to
 * it.
 */
package com.norsarel.conveniencego.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.MickeyMart.finder.R;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.CongoConfig;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.payatpos.activities.PayAtPOSActivity;
import com.norsarel.conveniencego.status.ConfigStatusResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CongoMobileApiServer;

/**
 * The company-info step of the SDK's features when the mobile API does not know the company: the
 * feature (pay at register here) shows the service error and closes. The step that succeeds is
 * run in MenuDownloadTaskTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyInfoTaskTest {

    @Test
    public void anUnknownCompanyShowsTheErrorAndClosesTheFeature() throws Exception {
        // register returns after at most 100 waits of 50 ms whether or not registration succeeded,
        // so the test goes on either way.
        register("NOSUCHCO");
        Activity loading = Robolectric.buildActivity(PayAtPOSActivity.class, Congo.Feature.PAR.createIntent()).setup().get();
        AlertDialog dialog = null;
        // Polls up to 100 times at 100 ms each and stops at the first alert shown.
        for (int i = 0; i < 100 && dialog == null; i++) {
            idle(100);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }

        assertNotNull(dialog);
        assertEquals(loading.getString(com.norsarel.conveniencego.R.string.congo_error_code_network_connection_service),
                shadowOf(dialog).getMessage().toString());
        // No intent was recorded, so the loading activity never moved on to a next screen.
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) only runs the main looper twice, which lets the button's handler finish the
        // activity.
        idle(0);
        assertTrue(loading.isFinishing());
    }

    /**
     * Registers the SDK as the app's CongoActivity does, for the given company.
     */
    static void register(String company) throws InterruptedException {
        CongoMobileApiServer.start();
        // AppController is reached through getInstance, so state left by an earlier test is
        // cleared before registering.
        AppController.getInstance().resetState();
        // The builder takes the application, the company and FINDER, plus three drawables from the
        // R class imported here.
        CongoConfig config = new CongoConfig.CongoConfigBuilder(RuntimeEnvironment.getApplication(), company, "FINDER")
                .setBackgroundImage(R.drawable.ncr_background)
                .setHeaderImage(R.drawable.ncr_header_overlay)
                .setPumpConfirmationImage(R.drawable.ncr_pump_confirmation_screen_overlay)
                .build();
        // A one-element array lets the anonymous listener set a flag this method can read, because
        // captured locals must be effectively final.
        final boolean[] registered = {false};
        Congo.register(config, new Congo.RegistrationListener() {
            // Failure is ignored, and the wait below simply runs out.
            public void onFailure(ConfigStatusResult status) {
            }

            public void onSuccess(ConfigStatusResult status) {
                registered[0] = true;
            }
        });
        // Waits at most 100 sleeps of 50 ms and leaves early once onSuccess has set the flag. The
        // flag is only read between looper runs, which is when the callback can be delivered.
        for (int i = 0; i < 100 && !registered[0]; i++) {
            idle(50);
        }
    }

    /**
     * Checks up to 200 times, every 50 ms, for an intent the activity started. If none appears, it
     * throws an AssertionError naming the activity's class.
     */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("no screen was started from " + activity.getClass().getName());
    }

    /**
     * Runs queued main-looper work, sleeps so other threads can progress, then runs the looper
     * again to deliver what they posted in the meantime. With 0, it just runs the looper twice.
     */
    static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
