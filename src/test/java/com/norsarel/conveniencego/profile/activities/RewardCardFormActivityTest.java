/*
 * Tests the reward card form the same way as the payment card form: each change is checked by
 * restarting the SDK and reading RewardCardManager again. save fills in the nickname and, when one
 * is given, the number, then taps add and idles. A null number keeps the field's current text,
 * which the edit step uses to change only the nickname. Edit and delete reopen the form with
 * selection true and position 0, the first stored card. One test watches the profile's payments
 * list while a reward card set up for payment is added and deleted. Two more cover refusals: a
 * number rejected under the initial identifier, and a refusal dialog that survives the back key.
 */
package com.norsarel.conveniencego.profile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.norsarel.conveniencego.CongoTestSupport;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.model.cards.entries.ItemEntry;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Reward cards: the form adds, edits and deletes a card of the company's first program, each
 * change read back from the profile database by a new RewardCardManager; a reward card set up for
 * payment is listed (and deleted) with the payment cards too; a placeholder number is refused, and
 * a number is checked against the identifier chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardCardFormActivityTest {

    @Test
    public void rewardCardIsAddedEditedAndDeletedAcrossRestarts() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();

        RewardCardFormActivity form = open(new Intent(profile, RewardCardFormActivity.class));
        // The nickname is left empty, yet the stored card carries the name asserted below. The
        // option code SRC is the one the form's initial identifier gives.
        save(form, "", "612345678901");
        assertTrue(form.isFinishing());
        List<ItemEntry> cards = restartedCards(profile);
        assertEquals(1, cards.size());
        assertEquals("Solbetor Rewards", cards.get(0).getNickname());
        assertEquals("612345678901", cards.get(0).getCardNumber());
        assertEquals("SRC", cards.get(0).getOptionCode());

        Intent edit = new Intent(profile, RewardCardFormActivity.class).putExtra("selection", true).putExtra("position", 0);
        form = open(edit);
        // A null number leaves the number the form filled in, so only the nickname changes.
        save(form, "Mine", null);
        cards = restartedCards(profile);
        assertEquals("Mine", cards.get(0).getNickname());
        assertEquals("612345678901", cards.get(0).getCardNumber());

        form = open(edit);
        // A new number on the same card replaces the old one, and the card stays first.
        save(form, "Mine", "698765432109");
        assertEquals("698765432109", restartedCards(profile).get(0).getCardNumber());

        form = open(edit);
        // Delete asks for confirmation. Only the positive button removes the card, and the idle
        // lets that handler finish the form.
        form.findViewById(R.id.congo_activity_reward_card_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        assertTrue(form.isFinishing());
        assertTrue(restartedCards(profile).isEmpty());
    }

    /**
     * The payments list grows to 3 rows when a reward card set up for payment is saved, and falls
     * back to 2 when that card is deleted.
     */
    @Test
    public void rewardCardSetUpForPaymentIsListedWithThePaymentCards() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        CongoTestSupport.idle(100);
        // This reference is kept through the save and the delete. The profile activity is never
        // rebuilt, so the list is expected to change in place.
        ListView payments = (ListView) profile.findViewById(R.id.paymentCardList);

        RewardCardFormActivity form = open(new Intent(profile, RewardCardFormActivity.class));
        ((CompoundButton) form.findViewById(R.id.congo_activity_reward_card_checkBox_setuppayment)).setChecked(true);
        save(form, "Pay", "612345678901");
        assertEquals(3, payments.getAdapter().getCount());

        // Row 1 is the new reward card. Clicking it makes the profile start the reward form, and
        // the recorded intent builds that form on the card, as its nickname shows.
        payments.performItemClick(payments.getChildAt(1), 1, payments.getAdapter().getItemId(1));
        form = open(shadowOf(profile).getNextStartedActivity());
        assertEquals("Pay", ((EditText) form.findViewById(R.id.congo_activity_reward_card_editText_nickname)).getText().toString());
        form.findViewById(R.id.congo_activity_reward_card_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        assertEquals(2, payments.getAdapter().getCount());
    }

    /**
     * A number refused under the initial identifier leaves nothing stored. After the second
     * identifier is picked, a different number is accepted and stored with option code SRP, not
     * the SRC the first test gets.
     */
    @Test
    public void numberIsCheckedAgainstTheChosenIdentifier() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();

        RewardCardFormActivity form = open(new Intent(profile, RewardCardFormActivity.class));
        save(form, "Mine", "666666666666");
        // This refusal is checked through the alert's title rather than its message.
        assertEquals(form.getString(R.string.congo_title_invalid_payment),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(form.isFinishing());
        assertTrue(restartedCards(profile).isEmpty());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        // Tapping the identifier field opens a list, and position 1 picks its second entry.
        form.findViewById(R.id.congo_activity_reward_card_form_textView_identifierType).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.paymentCardList)).performItemClick(null, 1, 1);
        save(form, "Phone", "3125550100");
        assertTrue(form.isFinishing());
        assertEquals("SRP", restartedCards(profile).get(0).getOptionCode());
    }

    /**
     * Back on the refusal dialog leaves it showing. After its positive button, the add button is
     * still clickable, so the number can be corrected and saved again.
     */
    @Test
    public void invalidNumberDialogOutlastsTheBackKeySoTheFormCanStillBeSaved() throws Exception {
        CongoTestSupport.register();
        RewardCardFormActivity form = open(new Intent(CongoTestSupport.openProfile(), RewardCardFormActivity.class));
        save(form, "Mine", "666666666666");
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // onBackPressed is called on the dialog itself, as a back key press would reach it.
        refusal.onBackPressed();
        assertTrue(refusal.isShowing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        assertTrue(form.findViewById(R.id.congo_activity_reward_card_button_addCard).isClickable());
    }

    /**
     * setup() takes the form through its lifecycle to resumed, so its views and listeners exist on
     * return.
     */
    private static RewardCardFormActivity open(Intent intent) {
        return Robolectric.buildActivity(RewardCardFormActivity.class, intent).setup().get();
    }

    /** Fills the form and saves it; a null number leaves the number field as the form shows it. */
    private static void save(RewardCardFormActivity form, String nickname, String number) throws Exception {
        ((EditText) form.findViewById(R.id.congo_activity_reward_card_editText_nickname)).setText(nickname);
        if (number != null) {
            ((EditText) form.findViewById(R.id.congo_activity_reward_card_editText_cardnumber)).setText(number);
        }
        // The 200 ms idle lets the save run, and any refusal alert appear, before the caller reads
        // it.
        form.findViewById(R.id.congo_activity_reward_card_button_addCard).performClick();
        CongoTestSupport.idle(200);
    }

    /**
     * Restarts first, so the cards are the ones a new RewardCardManager reads back.
     */
    private static List<ItemEntry> restartedCards(ProfileActivity profile) {
        CongoTestSupport.restart();
        return RewardCardManager.getInstance(profile).getCards();
    }
}
