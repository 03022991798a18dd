/*
 * Drives the payment card form and checks each change by reading the stored cards again after a
 * restart. save fills in the nickname and number, taps add, and idles so the handlers run.
 * restartedCards restarts the SDK and only then asks CardManager for its cards, so a card counts
 * only if it survived the restart. Edit and delete reopen the form with the selection and position
 * extras, which point it at the stored card at that list position. They rely on the card added
 * first being at position 0.
 */
package com.norsarel.conveniencego.profile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.norsarel.conveniencego.CongoTestSupport;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.core.model.card.Card;
import com.norsarel.conveniencego.profile.cards.CardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Payment cards: the form adds, edits and deletes a card, each change read back from the profile
 * database by a new CardManager; a number the chosen card type's rules refuse is not saved, and
 * is once the matching type is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentCardFormActivityTest {

    @Test
    public void paymentCardIsAddedEditedAndDeletedAcrossRestarts() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();

        // Opened without extras, the form adds a new card, and a successful save finishes the
        // activity.
        PaymentCardFormActivity form = open(new Intent(profile, PaymentCardFormActivity.class));
        save(form, "Work", "4111111111111111");
        assertTrue(form.isFinishing());
        List<Card> cards = restartedCards(profile);
        assertEquals(1, cards.size());
        assertEquals("Work", cards.get(0).getName());
        assertEquals("4111111111111111", cards.get(0).getNumber());

        // selection true with position 0 opens the form on the first stored card, so it shows that
        // card's nickname. Saving there replaces the card rather than adding one, which is why the
        // count stays at 1.
        Intent edit = new Intent(profile, PaymentCardFormActivity.class).putExtra("selection", true).putExtra("position", 0);
        form = open(edit);
        assertEquals("Work", text(form, R.id.congo_activity_payment_card_form_payment_editText_nickname));
        // Both fields are replaced, and the 13-digit number is stored exactly as entered.
        save(form, "Fuel", "4222222222222");
        cards = restartedCards(profile);
        assertEquals(1, cards.size());
        assertEquals("Fuel", cards.get(0).getName());
        assertEquals("4222222222222", cards.get(0).getNumber());

        // The same intent is reused. Building from it again gives a new form on the card just
        // edited.
        form = open(edit);
        form.findViewById(R.id.congo_activity_payment_card_form_button_delete).performClick();
        // Delete asks for confirmation, and only the positive button removes the card. The idle
        // lets that handler run and finish the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        assertTrue(form.isFinishing());
        assertTrue(restartedCards(profile).isEmpty());
    }

    /**
     * The number 5111111111111111 is refused under the form's initial card type. The same number
     * is saved once the chooser's second entry is picked, and that entry sets the card type
     * asserted at the end.
     */
    @Test
    public void numberIsCheckedAgainstTheChosenCardType() throws Exception {
        CongoTestSupport.register();
        ProfileActivity profile = CongoTestSupport.openProfile();

        PaymentCardFormActivity form = open(new Intent(profile, PaymentCardFormActivity.class));
        save(form, "Work", "5111111111111111");
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.congo_msg_invalid_payment), shadowMessage(refusal));
        // A refused number keeps the form open and stores nothing, so a restart finds no cards.
        assertFalse(form.isFinishing());
        assertTrue(restartedCards(profile).isEmpty());

        // The refusal is dismissed with its positive button, returning the test to the form.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CongoTestSupport.idle(100);
        // Tapping the card type field opens a dialog with a list of types. performItemClick at
        // position 1 with a null view picks the second entry.
        form.findViewById(R.id.congo_activity_payment_card_form_textView_cardType).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.paymentCardList)).performItemClick(null, 1, 1);
        save(form, "Work", "5111111111111111");
        assertTrue(form.isFinishing());
        List<Card> cards = restartedCards(profile);
        assertEquals(1, cards.size());
        assertEquals("MasterCard", cards.get(0).getCardType());
    }

    /**
     * setup() takes the form through its lifecycle to resumed, so its views and click listeners
     * exist on return.
     */
    private static PaymentCardFormActivity open(Intent intent) {
        return Robolectric.buildActivity(PaymentCardFormActivity.class, intent).setup().get();
    }

    /**
     * Both fields are overwritten before add is tapped. The 200 ms idle gives the save handler
     * time to run, and any alert it shows is then the latest one.
     */
    private static void save(PaymentCardFormActivity form, String nickname, String number) throws Exception {
        ((EditText) form.findViewById(R.id.congo_activity_payment_card_form_payment_editText_nickname)).setText(nickname);
        ((EditText) form.findViewById(R.id.congo_activity_payment_card_form_editText_cardnumber)).setText(number);
        form.findViewById(R.id.congo_activity_payment_card_form_button_addCard).performClick();
        CongoTestSupport.idle(200);
    }

    /**
     * Used to check the nickname the form fills in when opened on a stored card.
     */
    private static String text(PaymentCardFormActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message that Robolectric's shadow recorded for the alert.
     */
    private static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /**
     * Restarts first and only then fetches CardManager, so the list comes from what was stored,
     * not from the manager that handled the save.
     */
    private static List<Card> restartedCards(ProfileActivity profile) {
        CongoTestSupport.restart();
        return CardManager.getInstance(profile).getCards();
    }
}
