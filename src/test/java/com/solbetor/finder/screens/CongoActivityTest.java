/*
 * Runs the app's start-up against FinderApiServer so the configuration is loaded, then builds
 * CongoActivity directly and waits for its NcrButtons to appear. The first test checks the
 * AppController state left by registration and clicks every button, comparing each started intent
 * with the intent the button holds as its tag. It then reads the TrackAction requests recorded for
 * the device and the menu's version dialog. The second test follows the first button through the
 * runtime camera request. Buttons are gathered by walking the view tree.
 */
package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.appstate.AppController;
import com.google.gson.JsonElement;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.ui.components.NcrButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FinderApiServer;

/**
 * The pay-at-pump entry: with the app's config loaded by start-up from the finder stand-in,
 * CongoActivity registers the SDK for the configured company and shows a button per feature; each
 * button reports its access and opens its feature (pay at pump once the camera is granted), and the
 * menu shows the SDK version.
 */
@RunWith(RobolectricTestRunner.class)
public class CongoActivityTest {

    @Test
    public void registersTheSdkAndEachButtonOpensItsFeature() throws Exception {
        // The server must be running before init launches; start-up gets 20 s to load the config
        // and move to its next screen.
        FinderApiServer.start();
        StartTest.waitForNextActivity(StartTest.launchInit(), 20000);
        // Granting the camera here lets the pay-at-pump button open its feature directly inside
        // the loop below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<CongoActivity> controller = Robolectric.buildActivity(CongoActivity.class).setup();
        CongoActivity congo = controller.get();
        List<NcrButton> buttons = waitForButtons(congo);

        AppController sdk = AppController.getInstance();
        assertTrue(sdk.isInitialized());
        assertEquals("SOLBETOR", sdk.getCompanyCode());
        assertEquals("SOLBETOR", sdk.getAppId());
        assertTrue(sdk.getOptionalProfileFields().contains("email"));
        // All four buttons must be present, because each click in the loop reads its own started
        // activity.
        assertEquals(4, buttons.size());
        List<String> opened = new ArrayList<>();
        for (NcrButton button : buttons) {
            button.performClick();
            StartTest.idle(300);
            // getNextStartedActivity takes one intent per click, so each click must start exactly
            // one activity for the next pass to read the right one.
            Intent next = shadowOf(congo).getNextStartedActivity();
            opened.add(next.getAction());
            // Each button's tag holds the intent it should start; comparing components ties every
            // button to its own target.
            assertEquals(((Intent) button.getTag()).getComponent(), next.getComponent());
            // Pausing and resuming brings the activity back to the foreground before the next
            // button is clicked.
            controller.pause().resume();
        }
        List<String> expected = new ArrayList<>();
        for (Congo.Feature feature : Congo.Feature.values()) {
            expected.add(feature.getAction());
        }
        // containsAll ignores order and extra entries, so the buttons may come in any order as
        // long as every Congo.Feature action was started.
        assertTrue(opened.containsAll(expected));
        String deviceId = GBApplication.getInstance().getFlowManager().getDeviceId(congo);
        List<Integer> tracked = new ArrayList<>();
        // A null device id is replaced by an empty string so that received() always gets a
        // non-null key.
        for (JsonElement action : FinderApiServer.received(deviceId == null ? "" : deviceId)) {
            if (action.getAsJsonObject().get("Service").getAsString().equals("/TrackAction")) {
                tracked.add(action.getAsJsonObject().get("ActionType").getAsInt());
            }
        }
        // All four action types must have been tracked; other tracked actions are allowed.
        assertTrue(tracked.containsAll(Arrays.asList(209, 210, 211, 212)));
        assertFalse(congo.isFinishing());

        shadowOf(congo).clickMenuItem(R.id.menu_ncr);
        StartTest.idle(300);
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("SDK Version: " + Congo.getVersion(), about.getContentView().getText().toString());
    }

    @Test
    public void payAtPumpOpensOnceTheCameraIsGranted() throws Exception {
        FinderApiServer.start();
        StartTest.waitForNextActivity(StartTest.launchInit(), 20000);
        CongoActivity congo = Robolectric.buildActivity(CongoActivity.class).setup().get();
        // The first button is taken as pay at pump, which its style id confirms.
        NcrButton payAtPump = waitForButtons(congo).get(0);
        assertEquals("PayAtPump", payAtPump.getStyleId());

        payAtPump.performClick();
        StartTest.idle(300);
        // Without the camera permission the click starts a permission request, which shows up as a
        // started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(congo).getNextStartedActivity().getAction());
        // The permission result is handed in directly with the request code the activity used,
        // because no user answers the request.
        congo.onRequestPermissionsResult(shadowOf(congo).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant is the pay-at-pump feature action started.
        assertEquals(Congo.Feature.PAP.getAction(), shadowOf(congo).getNextStartedActivity().getAction());
    }

    /** The feature buttons, once the SDK's registration has shown them. */
    private static List<NcrButton> waitForButtons(CongoActivity congo) throws InterruptedException {
        List<NcrButton> buttons = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Polls until any button is found or 10 s have passed; the list is filled only while it is
        // still empty, so no pass adds duplicates.
        while (buttons.isEmpty() && System.currentTimeMillis() < end) {
            StartTest.idle(100);
            collectButtons(congo.getWindow().getDecorView(), buttons);
        }
        return buttons;
    }

    private static void collectButtons(View view, List<NcrButton> buttons) {
        // An NcrButton's own children are not searched.
        if (view instanceof NcrButton) {
            buttons.add((NcrButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
