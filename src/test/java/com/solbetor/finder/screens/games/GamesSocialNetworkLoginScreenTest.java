/*
 * Drives GamesSocialNetworkLoginScreen, opened for a result from the home screen. For each way out
 * it checks the result code and the network id kept in CredentialStore. Rows are found by their
 * text and clicked through their nearest clickable ancestor. grant() builds the WebViewActivity
 * the screen started, reports a finished page and hands that activity's result back. Within a
 * test, the choice stored on one open carries over to the next open of the screen.
 */
package com.solbetor.finder.screens.games;

import static com.solbetor.finder.screens.StartTest.find;
import static com.solbetor.finder.screens.StartTest.findText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.webviews.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The games sign-in from the app's start: each way out ends with the result code its caller
 * reads (1337 a choice stored, 1338 signed out, 1777 back) and the choice kept in the
 * CredentialStore. The init's networks come from the finder stand-in: Network One is signed in,
 * Network Two is not.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesSocialNetworkLoginScreenTest {

    @Test
    public void aSignedInNetworkIsChosenAtOnce() throws Exception {
        // Network One is already signed in, so a click stores it at once and no grant page is
        // started.
        GamesSocialNetworkLoginScreen screen = open(StartTest.startHome());
        row(screen, "Network One").performClick();

        assertEquals(1337, shadowOf(screen).getResultCode());
        assertEquals(1, CredentialStore.getSocialMediaId(screen));
    }

    @Test
    public void anotherNetworkSignsInThroughItsGrantPage() throws Exception {
        GamesSocialNetworkLoginScreen screen = open(StartTest.startHome());
        row(screen, "Network Two").performClick();
        Intent grant = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The grant URL carries the flow manager's device id, and the whole query is compared,
        // including gas_network_id=1 and social_network=2 for Network Two.
        assertEquals("https://example.com/finder/grant?device_id=" + GBApplication.getInstance().getFlowManager().getDeviceId(screen)
                + "&device_type_id=Android&gas_network_id=1&social_network=2", grant.getStringExtra("url"));

        // A refused grant is told and leaves the screen open; a granted one stores the network.
        grant(screen, grant, "https://example.com/finder/denied");
        assertEquals("Could not sign in with Network Two.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertFalse(screen.isFinishing());
        grant(screen, grant, "https://example.com/finder/granted");
        assertEquals(1337, shadowOf(screen).getResultCode());
        assertEquals(2, CredentialStore.getSocialMediaId(screen));
    }

    @Test
    public void playingWithoutSignInThenSigningOut() throws Exception {
        MainScreen home = StartTest.startHome();
        GamesSocialNetworkLoginScreen screen = open(home);
        row(screen, "Play without signing in").performClick();
        // Choosing to play without signing in asks for confirmation, and the positive button
        // accepts.
        confirm();
        assertEquals(1337, shadowOf(screen).getResultCode());
        assertEquals(100, CredentialStore.getSocialMediaId(screen));

        // Next time the no-login row is the checked one: tapping it offers to sign out.
        screen = open(home);
        row(screen, "Play without signing in").performClick();
        confirm();
        // Result 1338 and a stored id of -1 show that signing out clears the kept choice.
        assertEquals(1338, shadowOf(screen).getResultCode());
        assertEquals(-1, CredentialStore.getSocialMediaId(screen));
    }

    @Test
    public void backLeavesWithItsOwnResult() throws Exception {
        GamesSocialNetworkLoginScreen screen = open(StartTest.startHome());
        screen.onBackPressed();

        assertEquals(1777, shadowOf(screen).getResultCode());
    }

    /**
     * Opened for a result, as the games caller opens it.
     */
    private static GamesSocialNetworkLoginScreen open(MainScreen home) throws Exception {
        // Started for a result with request code 1, so the screen is built from the same intent a
        // caller would give it, and its result codes are then read from the screen's shadow.
        home.startActivityForResult(new Intent(home, GamesSocialNetworkLoginScreen.class), 1);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        GamesSocialNetworkLoginScreen screen = Robolectric.buildActivity(GamesSocialNetworkLoginScreen.class, intent).setup().get();
        StartTest.idle(200);
        return screen;
    }

    /**
     * The grant page reaches the page of the URL and hands its result back to the screen.
     */
    private static void grant(GamesSocialNetworkLoginScreen screen, Intent grant, String reached) throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, grant).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        // Robolectric's WebView loads nothing, so the page client's onPageFinished is called with
        // the URL the grant reached. WebViewActivity then sets its result from that URL, denied or
        // granted.
        shadowOf(web).getWebViewClient().onPageFinished(web, reached);
        // The page's result code and intent are passed to the login screen, as the system would
        // deliver them.
        shadowOf(screen).receiveResult(grant, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        StartTest.idle(200);
    }

    private static void confirm() throws Exception {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        StartTest.idle(200);
    }

    /**
     * The clickable row that shows the text.
     */
    private static View row(GamesSocialNetworkLoginScreen screen, String text) {
        View view = findText(screen.getWindow().getDecorView(), text);
        // Climbs from the text to the first ancestor with a click listener, because the label
        // itself is usually not the clickable view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
