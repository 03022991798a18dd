/*
 * Covers pay at register in two cases. openPayAtPos builds the loading activity from the PAR
 * intent, takes the intent of the screen it starts, and builds POSActivity from that intent. The
 * tests then read views from POSActivity. When cards are stored, they are added through the card
 * managers and the SDK is restarted before the screen opens, so the screen has to find them after
 * the restart. When no cards are stored, a setup prompt appears, and its positive button closes
 * the screen. barcode polls because the images are not yet drawn when setup returns.
 */
package com.norsarel.conveniencego.payatpos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.CongoTestSupport;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.cards.model.CouponEntry;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pay at POS: Feature.PAR loads the company, drops the stored cards it no longer accepts, then
 * shows the stored reward and payment cards each as a barcode; with no cards stored it asks for
 * cards to be set up.
 */
@RunWith(RobolectricTestRunner.class)
public class PayAtPOSActivityTest {

    /**
     * Adds two payment cards of different types and one reward card. The test then expects only
     * two pager pages, and after one more restart only one stored payment card, so the second
     * payment card is the one the feature drops.
     */
    @Test
    public void storedCardsAreShownAsBarcodes() throws Exception {
        CongoTestSupport.register();
        CouponEntry visa = new CouponEntry();
        visa.setNickname("Work");
        visa.setCardTypeName("Visa");
        visa.setCardNumber("4111111111111111");
        // Cards are added through the managers' getInstance objects before the restart below, so
        // the screen must find them in storage, not in what this setup left in memory.
        CardManager.getInstance(RuntimeEnvironment.getApplication()).addPaymentCard(visa);
        ItemEntry reward = new ItemEntry();
        reward.setNickname("Rewards");
        reward.setCardTypeName("Solbetor Rewards");
        // The reward card carries group 1, option 2 and option code SRP. It is matched later
        // through its number when AppController is asked for its reward card.
        reward.setGroupId(1);
        reward.setOptionId(2);
        reward.setOptionCode("SRP");
        reward.setCardNumber("3125550100");
        RewardCardManager.getInstance(RuntimeEnvironment.getApplication()).addCard(reward);
        // This card has no nickname and a type unlike the first payment card. It is the one
        // expected to be gone after the feature runs.
        CouponEntry dropped = new CouponEntry();
        dropped.setCardTypeName("Discover");
        dropped.setCardNumber("6011000000000004");
        CardManager.getInstance(RuntimeEnvironment.getApplication()).addPaymentCard(dropped);
        CongoTestSupport.restart();

        POSActivity pos = openPayAtPos();
        assertEquals(2, ((ViewPager) pos.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(barcode(pos, R.id.congo_fragment_payatpos_loyalty_barcode));
        // The selection text ends with the last four digits of the stored number: 0100 from
        // 3125550100 here, and 1111 from the kept payment card below.
        assertTrue(text(pos, R.id.congo_fragment_payatpos_loyalty_cardSelection).endsWith("0100"));
        assertNotNull(barcode(pos, R.id.congo_fragment_payatpos_payment_barcode));
        assertTrue(text(pos, R.id.congo_fragment_payatpos_payment_cardSelection).endsWith("1111"));
        // Opening the screen also sets the app-wide reward card to the stored one.
        assertEquals("3125550100", AppController.getInstance().getRewardCard().getCardNumber());
        // A further restart makes CardManager read its cards again. Of the two payment cards
        // added, only one remains.
        CongoTestSupport.restart();
        assertEquals(1, CardManager.getInstance(pos).getCards().size());
    }

    /**
     * With nothing stored, the screen shows an alert with the no-cards message. Pressing its
     * positive button finishes the activity.
     */
    @Test
    public void withoutCardsItAsksForCardsToBeSetUp() throws Exception {
        CongoTestSupport.register();

        POSActivity pos = openPayAtPos();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pos.getString(R.string.congo_no_cards_configure), shadowOf(setup).getMessage().toString());
        setup.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handlers run before isFinishing is read.
        CongoTestSupport.idle(100);
        assertTrue(pos.isFinishing());
    }

    /**
     * Pay at register opens in two steps. The loading activity loads the company and then starts
     * POSActivity. Robolectric only records that start, so the recorded intent is used to build
     * the second activity by hand.
     */
    private static POSActivity openPayAtPos() throws Exception {
        PayAtPOSActivity loading = Robolectric.buildActivity(PayAtPOSActivity.class, Congo.Feature.PAR.createIntent()).setup().get();
        Intent next = CongoTestSupport.nextActivity(loading, 15000);
        POSActivity pos = Robolectric.buildActivity(POSActivity.class, next).setup().get();
        // A short idle lets work posted during setup run before any view is read.
        CongoTestSupport.idle(300);
        return pos;
    }

    /** The barcode image of the shown card, once its background task has drawn it. */
    private static Object barcode(POSActivity pos, int id) throws Exception {
        // Polls against roughly 10 s of wall-clock time, in 100 ms idles. If no image appears, the
        // loop ends and null is returned, which assertNotNull then reports.
        long end = System.currentTimeMillis() + 10000;
        ImageView view = (ImageView) pos.findViewById(id);
        while (view.getDrawable() == null && System.currentTimeMillis() < end) {
            CongoTestSupport.idle(100);
            view = (ImageView) pos.findViewById(id);
        }
        return view.getDrawable();
    }

    /**
     * Reads a TextView's text as a plain String for the suffix checks.
     */
    private static String text(POSActivity pos, int id) {
        return ((TextView) pos.findViewById(id)).getText().toString();
    }
}
