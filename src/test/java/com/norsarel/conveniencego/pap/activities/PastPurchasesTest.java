/*
 * Runs one past-purchases journey under Robolectric. A receipt record is saved to the app's cache
 * directory, the list screen is built from the feature's intent, and its single row is clicked.
 * The intent that click records is used to build the receipt screen, which is then driven through
 * the email dialogs. Each screen is built from the intent produced by the one before it, so the
 * steps can only run in this order, and the SDK is registered before any of them.
 */
package com.norsarel.conveniencego.pap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.CongoTestSupport;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.data.PurchaseRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Past purchases: Feature.PREVIOUS_PURCHASES lists the receipts saved in the cache, a row opens
 * its receipt, and the receipt is emailed again through the site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PastPurchasesTest {

    /**
     * A single record is saved, so the list must hold exactly one row. The record sets no amount
     * of its own, so the $31.99 the row must show is the figure on the TOTAL line of the receipt
     * text.
     */
    @Test
    public void savedReceiptIsListedOpenedAndEmailedAgain() throws Exception {
        CongoTestSupport.register();
        PurchaseRecord record = new PurchaseRecord();
        record.setReceiptText("SOLBETOR MAIN STREET\r\nREGULAR 10.000 G\r\nTOTAL $31.99");
        record.setTransactionNumber("1");
        record.setCustomerId("C1");
        record.setStoreKey("SB-4711");
        record.setStoreName("Solbetor Main Street");
        // The address holds four entries with the third null, so the record is saved with an empty
        // middle line.
        record.setStoreAddress(new String[] {"Solbetor Main Street", "1200 Main Street", null, "Springfield,IL 62701"});
        // The record is passed to its own save method along with the absolute path of the
        // application's cache directory, which is where the list screen is expected to find it.
        record.save(record, RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath(), true);

        // setup() takes the activity through create, start and resume, so the list's adapter is
        // already filled when it is read.
        PastPurchases list = Robolectric.buildActivity(PastPurchases.class, Congo.Feature.PREVIOUS_PURCHASES.createIntent()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        assertEquals(1, rows.getAdapter().getCount());
        // A null convertView makes the adapter build a new row view, which is then read and
        // clicked.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("$31.99", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        // Robolectric records the activity the click starts instead of launching it, and
        // getNextStartedActivity hands back that intent.
        rows.performItemClick(row, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();

        ReceiptView receipt = Robolectric.buildActivity(ReceiptView.class, open).setup().get();
        assertTrue(((TextView) receipt.findViewById(R.id.receiptText)).getText().toString().endsWith("TOTAL $31.99"));
        // INVISIBLE, not GONE, so the hidden print button still keeps its place in the layout.
        assertEquals(View.INVISIBLE, receipt.findViewById(R.id.printReceipt).getVisibility());
        receipt.findViewById(R.id.emailReceipt).performClick();
        // getLatestDialog returns the most recently shown dialog, so it must be read straight
        // after the click that opens the entry dialog.
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.emailEntry)).setText("pat@example.com");
        // Pressing OK with a complete address replaces the entry dialog as the latest one with the
        // dialog that follows.
        entry.findViewById(R.id.okButton).performClick();
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        // After 1.5 s of idling, the same dialog is still the latest, so nothing newer was shown
        // while the looper ran.
        CongoTestSupport.idle(1500);
        assertSame(sent, ShadowDialog.getLatestDialog());
        // The email button is left disabled once the send has gone through.
        assertFalse(receipt.findViewById(R.id.emailReceipt).isEnabled());
    }
}
