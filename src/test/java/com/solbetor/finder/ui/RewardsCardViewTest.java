/*
 * Puts a RewardsCardView on the home screen, signs it in with a card number, and follows the
 * barcode from the card front to FullBarcodeScreen. The barcode image arrives only after a flip
 * and a load. So the test advances the main looper's clock, then polls until the barcode area
 * holds a clickable ImageView. The two bitmaps' shapes show the card's barcode lies wide and the
 * full-screen one stands tall, and the number must end up cached by FullBarcodeScreen.
 */
package com.solbetor.finder.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.screens.FullBarcodeScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rewards card of a signed-in member: the member's barcode from the server on the card, and
 * a tap on it opening the full-screen barcode, which is kept in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsCardViewTest {

    @Test
    public void cardShowsTheMemberBarcodeAndOpensItFullScreen() throws Exception {
        MainScreen home = StartTest.startHome();
        RewardsCardView card = new RewardsCardView(home, false, true);
        // Added to the activity's content so the card is attached to a window and laid out.
        home.addContentView(card, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        StartTest.idle(200);

        card.setLoggedIn("6001000000001");
        // The card turns over to its front
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        ViewGroup area = (ViewGroup) card.findViewById(R.id.rewards_card_front_barcode);
        // Polls at most 100 times, 50 ms each, for the tappable barcode.
        for (int i = 0; i < 100 && barcodeIn(area) == null; i++) {
            StartTest.idle(50);
        }
        ImageView barcode = barcodeIn(area);
        // Configured 600 x 200, at the screen's density
        Bitmap onCard = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        // Only the shape is checked, because the pixel size depends on density.
        assertTrue(onCard.getWidth() > onCard.getHeight());

        barcode.performClick();
        Intent opened = StartTest.waitForNextActivity(home, 5000);
        assertEquals(FullBarcodeScreen.class.getName(), opened.getComponent().getClassName());
        FullBarcodeScreen full = Robolectric.buildActivity(FullBarcodeScreen.class, opened).setup().get();
        // Gives the full-screen activity time to draw its barcode.
        StartTest.idle(2000);
        ImageView big = find((ViewGroup) full.getWindow().getDecorView());
        // Turned a quarter along the screen's long side
        Bitmap shown = ((BitmapDrawable) big.getDrawable()).getBitmap();
        // Height greater than width shows that the full-screen barcode was rotated.
        assertTrue(shown.getHeight() > shown.getWidth());
        // Kept for when the app cannot reach the server (the limited-functionality screen offers it)
        assertTrue(FullBarcodeScreen.isCached("6001000000001", home));
    }

    private static ImageView barcodeIn(ViewGroup area) {
        // Only the area's first child is examined.
        View child = area.getChildCount() > 0 ? area.getChildAt(0) : null;
        // The tappable barcode, not the placeholder before it
        return child instanceof ImageView && child.hasOnClickListeners() ? (ImageView) child : null;
    }

    private static ImageView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The barcode is told apart from other images by a bitmap taller than 100 pixels.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap().getHeight() > 100) {
                return (ImageView) child;
            }
            // Depth-first: a match inside a nested group is returned before later siblings are
            // checked.
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }
}
