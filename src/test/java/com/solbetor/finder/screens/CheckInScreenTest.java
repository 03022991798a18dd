/*
 * Drives the check-in screen end to end under Robolectric. openCheckIn starts the home, places a
 * mock fused location, opens the screen through the home's action handler and waits until the
 * station spinner is enabled. Each test then edits the form, presses the last StandardButton and
 * inspects toasts, dialogs and the JSON requests FinderApiServer recorded for this device. The
 * static helpers (settle, views, chooseItem, sent, lastSent, locateAt, submit, waitUntilFinishing)
 * are also used by FeedbackScreenTest, so a change to them affects both classes. The mock location
 * is static and is cleared after every test.
 */
package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import StyledViewObjects.StyledButtonView;
import StyledViewObjects.StyledSpinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.map.WebViewConfig;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.ui.DialogFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.FinderApiServer;

/**
 * Check-in from the app's start: the home opens the screen, the nearest station comes from the
 * finder stand-in's candidates, and the check-in reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInScreenTest {

    /** The fused location outlives the test's application: later tests start without one. */
    @After
    public void forgetLocation() {
        LocationServices.FusedLocationApi.setMockLocation(null, null);
    }

    @Test
    public void checkInWithCommentAndCameraPhotoReachesTheServer() throws Exception {
        // openCheckIn has already waited for the spinner to become enabled, so the candidate list
        // is loaded when get() returns the set-up activity.
        CheckInScreen screen = openCheckIn().get();
        // The nearest candidate comes first.
        StyledSpinner spinner = views(screen, StyledSpinner.class).get(0);
        // The click opens the spinner's list dialog, and chooseItem picks its first row; the
        // assertion checks that choice by its displayed text.
        spinner.performClick();
        chooseItem(0);
        assertEquals("12 Main Street", spinner.getDefaultSpinnerItemTextView().getText().toString());

        // The comment box keeps 140 characters of a longer text.
        screen.commentInput.setText(new String(new char[150]).replace('\0', 'c'));

        // The photo button offers the chooser; the camera writes the shared cache file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted just before this, so the click goes straight to the
        // source dialog rather than a permission request, and item 0 of that dialog leads to the
        // chooser.
        photoButton(screen).performClick();
        chooseItem(0);
        // The chooser intent is kept so that receiveResult can later hand the result back to this
        // same pending request.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Writes a 64 by 48 PNG to the external cache under the name the screen reads after a
        // camera result, so the RESULT_OK below finds an image file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(screen.getExternalCacheDir(), "tempcheckin.png"));
        // The result carries no data intent, so the photo can only come from the cached file
        // written just above.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);

        // Polls up to 10 s for the screen to close after the server answers; the extra settle lets
        // the success toast post before it is read.
        submit(screen);
        waitUntilFinishing(screen);
        settle(100);

        assertEquals("Thanks for checking in!", ShadowToast.getTextOfLatestToast());
        // lastSent returns the newest CheckIn request for this device, so only the request from
        // this submit is checked even if earlier ones were recorded.
        JsonObject sent = lastSent("/Stores/CheckIn");
        // 101 is the station next to the location set in openCheckIn, and it was the first spinner
        // choice.
        assertEquals(101, sent.get("StationID").getAsInt());
        // The 150 typed characters arrive as 140, the length the comment box keeps.
        assertEquals(140, sent.get("Comment").getAsString().length());
        // No network button was touched, so only network 1, which is on by default, is shared to.
        assertEquals(1, sent.getAsJsonArray("SocialMediaNetworks").size());
        assertEquals(1, sent.getAsJsonArray("SocialMediaNetworks").get(0).getAsInt());
        // The image is only checked for being non-empty; its encoding is not inspected.
        assertTrue(sent.get("Image").getAsString().length() > 0);
    }

    @Test
    public void cameraSuccessWithoutTheCachedFileShowsTheBadPhotoDialog() throws Exception {
        CheckInScreen screen = openCheckIn().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photoButton(screen).performClick();
        chooseItem(0);
        // The chooser request stays pending so that the result below can be delivered to it.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The camera reports success but wrote no tempcheckin.png.
        new File(screen.getExternalCacheDir(), "tempcheckin.png").delete();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        settle(100);

        // Comparing against DialogFactory.getMessage ties the check to the configured text instead
        // of a literal.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(DialogFactory.getMessage("badphotodialog"), dialog.getContentView().getText().toString());
        // A failed photo leaves the screen open rather than finishing it.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void networkGrantedOnlyInTheAppRunsTheStatusUpdate() throws Exception {
        ActivityController<CheckInScreen> controller = openCheckIn();
        CheckInScreen screen = controller.get();
        screen.commentInput.setText("Quick stop");
        // networkButtons keeps only views whose class is exactly ImageButton, in layout order, so
        // index 0 is network one and index 1 is network two.
        List<ImageButton> networks = networkButtons(screen);

        // Network two is not signed in: its button opens the grant web view.
        networks.get(1).performClick();
        Intent grant = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The grant URL must end with the network's id, here 2, which ties the web view to the
        // second button.
        assertTrue(((WebViewConfig) grant.getSerializableExtra("webview_config")).getUrl().endsWith("&social_network=2"));
        // Stopping before the result arrives and restarting after it follows the order a device
        // uses when the web view covers the screen and then returns.
        controller.pause().stop();
        shadowOf(screen).receiveResult(grant, 45646511, new Intent().putExtra("webview_success", true));
        controller.start().resume();
        // Network one is turned off, so only network two is shared to.
        networks.get(0).performClick();

        submit(screen);
        // 2000 ms covers the check-in request and the status update that follows the server's
        // refusal.
        settle(2000);

        JsonObject sent = lastSent("/Stores/CheckIn");
        assertEquals(1, sent.getAsJsonArray("SocialMediaNetworks").size());
        assertEquals(2, sent.getAsJsonArray("SocialMediaNetworks").get(0).getAsInt());
        // The server refused network two; the status update brought back its real state.
        InitPayload init = (InitPayload) GBApplication.getInstance().getFlowManager().initResponse.getPayload();
        assertFalse(init.getSocialMedia().get(1).isLoggedIn());
        assertEquals("Could not post to Network Two.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tooFewNetworksAreRefused() throws Exception {
        CheckInScreen screen = openCheckIn().get();
        screen.commentInput.setText("Nothing shared");
        // Network one is on by default; turning it off leaves none, below the minimum of one.
        networkButtons(screen).get(0).performClick();
        // Counting first lets the test prove that nothing new was sent, whatever earlier tests
        // left behind.
        int before = sent("/Stores/CheckIn").size();

        submit(screen);
        settle(1000);

        // An unchanged count shows that the minimum-network check ran before any request was made.
        assertEquals(before, sent("/Stores/CheckIn").size());
        assertEquals("Choose at least 1 network to share your check-in.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertFalse(screen.isFinishing());
    }

    /**
     * From the home, with the location next to station 101, opens check-in the way the home and
     * More do (item 8) and waits for the nearby candidates.
     */
    static ActivityController<CheckInScreen> openCheckIn() throws Exception {
        StandardActivity home = StartTest.startHome();
        locateAt(home.getApplication(), 39.7990, -89.6440);
        // handleAction only asks for the next screen; the started intent is then read from the
        // home and built into a live activity below.
        home.actionHandler.handleAction(8, null);
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(CheckInScreen.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // for the lookups that follow.
        ActivityController<CheckInScreen> controller = Robolectric.buildActivity(CheckInScreen.class, next).setup();
        // Polls for up to 10 s of wall time. The spinner is enabled only once the candidates have
        // loaded, and a timeout ends the loop without failing, which leaves the failure to later
        // assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!views(controller.get(), StyledSpinner.class).get(0).isEnabled() && System.currentTimeMillis() < end) {
            settle(100);
        }
        return controller;
    }

    /** Runs the main looper, its clock and the background threads for a while. */
    public static void settle(long millis) throws InterruptedException {
        // Each 50 ms step moves the paused main looper's clock forward and also sleeps the real
        // thread, so delayed posts and real background threads both make progress. millis rounds
        // up to a multiple of 50: settle(120) runs steps at t = 0, 50 and 100, which is 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void locateAt(Application app, double latitude, double longitude) {
        // Both location permissions and high-accuracy mode are set before the location, so the
        // app's location checks pass when it next reads one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location location = new Location("standin");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The application's API client is connected before the mock location is set.
        GBApplication.getInstance().connectApiClient();
        LocationServices.FusedLocationApi.setMockLocation(null, location);
    }

    static void submit(StandardActivity screen) {
        List<StandardButton> buttons = views(screen, StandardButton.class);
        // The submit button is taken to be the last StandardButton in view-tree order, so adding
        // one after it in the layout would change what this presses.
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Picks an item of the list dialog on top. */
    static void chooseItem(int position) throws InterruptedException {
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a fresh row for the position, and performItemClick fires the list's item
        // listener with it as a tap would; settle then lets the choice be handled.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(100);
    }

    static void waitUntilFinishing(Activity screen) throws InterruptedException {
        // Polls for up to 10 s; if the screen has not closed by then, the assertion names its
        // class.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            settle(100);
        }
        assertTrue(screen.getClass().getSimpleName() + " did not close", screen.isFinishing());
    }

    /** What the device sent to the stand-in's service. */
    public static List<JsonObject> sent(String service) {
        List<JsonObject> sent = new ArrayList<>();
        // Requests are filtered first by the device id the flow manager reports and then by the
        // Service field, keeping the order FinderApiServer recorded them in; an empty list means
        // nothing reached that service.
        JsonArray received = FinderApiServer.received(GBApplication.getInstance().getFlowManager().getDeviceId(RuntimeEnvironment.getApplication()));
        for (JsonElement request : received) {
            if (request.getAsJsonObject().get("Service").getAsString().equals(service)) {
                sent.add(request.getAsJsonObject());
            }
        }
        return sent;
    }

    public static JsonObject lastSent(String service) {
        List<JsonObject> sent = sent(service);
        // Fails with the service name, rather than an index error, when nothing was sent.
        assertFalse("nothing sent to " + service, sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static StyledButtonView photoButton(Activity screen) {
        for (StyledButtonView button : views(screen, StyledButtonView.class)) {
            // The exact-class check skips StyledButtonView subclasses, so the first plain
            // StyledButtonView in tree order is the one taken.
            if (button.getClass() == StyledButtonView.class) {
                return button;
            }
        }
        throw new AssertionError("no photo button");
    }

    private static List<ImageButton> networkButtons(Activity screen) {
        List<ImageButton> buttons = new ArrayList<>();
        for (ImageButton button : views(screen, ImageButton.class)) {
            if (button.getClass() == ImageButton.class) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A depth-first, pre-order walk: a matching ViewGroup is added and its children are still
        // visited, so results follow layout order, which the index-based lookups above depend on.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
