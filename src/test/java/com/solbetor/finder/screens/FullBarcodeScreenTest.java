/*
 * Opens the barcode screen through ActivityNavigator with the stored loyalty card number, builds
 * it and polls until it finishes, then checks that the closing toast carries the server's message.
 */
package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The full-screen loyalty barcode opened without a member signed in: the server has no barcode to
 * give, and the screen closes with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class FullBarcodeScreenTest {

    @Test
    public void refusedBarcodeClosesWithTheServerMessage() throws Exception {
        MainScreen home = StartTest.startHome();
        // No member has signed in, so no number is stored
        new ActivityNavigator(home).openBarcode(home.getAppPreferences().getLoyaltyCardNumber());
        // Only the intent is read here; the screen is built from it below.
        Intent intent = StartTest.waitForNextActivity(home, 5000);
        assertEquals(FullBarcodeScreen.class.getName(), intent.getComponent().getClassName());

        FullBarcodeScreen screen = Robolectric.buildActivity(FullBarcodeScreen.class, intent).setup().get();
        // At most 100 steps of 50 ms, about 5 s, stopping as soon as the screen finishes; the
        // extra 200 ms lets the toast post.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            StartTest.idle(50);
        }
        StartTest.idle(200);
        assertTrue(screen.isFinishing());
        assertEquals("You are not signed in.", ShadowToast.getTextOfLatestToast());
    }
}
