/*
 * Shows the purchases cached on the device in a list; tapping one opens ReceiptView for that
 * record, marked as a past purchase, and closes this screen. Setup and the screen-view report both
 * run only when the app is initialized.
 */
package com.norsarel.conveniencego.pap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.adapters.PastPurchaseAdapter;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.data.PurchaseRecord;
import com.norsarel.conveniencego.analytics.TrackingTypes;

import java.util.List;

public class PastPurchases extends BaseActivity {

    private ListView listView; //Past purchase view
    private DiagnosticLogger log = DiagnosticLogger.getInstance();
    private final String logTag = PastPurchases.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (app.isInitialized()) {

            setContentView(R.layout.past_purchases);
            log.warn(logTag);

            this.listView = (ListView) findViewById(R.id.list_view);

            loadPurchases();
        }
    }

    private void loadPurchases() {
        // A null result leaves the list with no adapter, so the screen stays empty.
        List<PurchaseRecord> resultList = new PurchaseRecord().loadFromCache(getCacheDir().getAbsolutePath(), true);
        if (resultList != null) {
            // The array is copied from the same list the adapter shows, so a click position
            // indexes the matching record.
            final PurchaseRecord[] records = new PurchaseRecord[resultList.size()];
            resultList.toArray(records);

            listView.setAdapter(new PastPurchaseAdapter(this, resultList));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(PastPurchases.this, ReceiptView.class);
                    intent.putExtra("pastPurchaseObject", records[position]);
                    intent.putExtra("isPastPurchase", true);
                    startActivity(intent);
                    // Finishing means going back from the receipt does not return to this list.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Same initialization guard as onCreate, so no view is reported when setup was skipped.
        if (app.isInitialized()) {
            statsTracker.sendView(TrackingTypes.ScreenName.PAST_PURCHASES);
        }
    }
}
