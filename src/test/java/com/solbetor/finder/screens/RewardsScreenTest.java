/*
 * Drives the rewards card end to end against the local finder API server. The home screen's action
 * handler opens RewardsScreen, and a scanner result delivered to that screen fills the card's
 * member number. A PIN sign-in is then polled until the card reports signed in, and the points
 * balance is read back from the flow manager's stored response. The sign-out menu item is polled
 * until both screen and card report signed out. Each step relies on the state the previous one
 * left, so the steps must run in this order.
 */
package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.screens.barcode.QRScannerScreen;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.ui.RewardsCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rewards card from More's Rewards row: the member number scanned into it, sign-in with the
 * stand-in's loyalty account turning the card to its front with the member's points stored, and
 * sign-out turning it back.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsScreenTest {

    @Test
    public void scannedMemberSignsInAndOut() throws Exception {
        MainScreen home = StartTest.startHome();
        // Granted before the screen is built, so the scan step below does not depend on a
        // permission prompt.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.getActionHandler().handleAction(6, null);
        Intent intent = StartTest.waitForNextActivity(home, 5000);
        assertEquals(RewardsScreen.class.getName(), intent.getComponent().getClassName());
        RewardsScreen screen = Robolectric.buildActivity(RewardsScreen.class, intent).setup().get();
        RewardsCardView card = StartTest.find(screen.getWindow().getDecorView(), RewardsCardView.class);

        // The scanner is opened for the card and hands the code back to it
        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        Intent scan = StartTest.waitForNextActivity(screen, 5000);
        assertEquals(QRScannerScreen.class.getName(), scan.getComponent().getClassName());
        // receiveResult hands the screen the result QRScannerScreen would give, RESULT_OK with the
        // code in the BARCODE_DATA extra, and the card's member number field must then hold that
        // code unchanged.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("BARCODE_DATA", "6001000000001"));
        assertEquals("6001000000001", card.getMemberNumber().getText().toString());

        card.getPinCode().setText("1234");
        card.getSignInButton().performClick();
        // Sign-in answers arrive from the server off the main thread, so this polls up to 100
        // rounds of at least 50 ms, about 5 s, and stops as soon as the card reports signed in.
        for (int i = 0; i < 100 && !card.isLoggedIn(); i++) {
            StartTest.idle(50);
        }
        assertTrue(card.isLoggedIn());
        // The balance is read from the flow manager's stored rewards response rather than from the
        // card, which shows that the server's answer was kept and not only displayed.
        assertEquals("1250", screen.getGbApplication().getFlowManager().rewardsResponse.getPayload()
                .getAccountDetails().getPointsBalanceValue());
        // The card turns over to its front, with the member number
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TextView number = (TextView) card.findViewById(R.id.rewards_card_front_member_number);
        // The front face's container is the number view's grandparent, and its visibility shows
        // which face of the card is showing.
        assertEquals(View.VISIBLE, ((View) number.getParent().getParent()).getVisibility());
        assertEquals("6001000000001", number.getText().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_sign_out);
        // Sign-out uses the same 5 s polling, and the card must end signed out too, which shows
        // the screen passes the sign-out on to it.
        for (int i = 0; i < 100 && screen.isLoggedIn(); i++) {
            StartTest.idle(50);
        }
        assertFalse(screen.isLoggedIn());
        assertFalse(card.isLoggedIn());
    }
}
