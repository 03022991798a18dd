/*
 * Shows a loading screen, loads company information for the app's company code in a background
 * CompanyInfoTask subclass, and on a good result opens POSActivity and closes itself. Without a
 * network connection it shows an error dialog instead, whose button closes the activity.
 */
package com.norsarel.conveniencego.payatpos.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.common.ErrorMessages;
import com.norsarel.conveniencego.util.NetworkUtils;
import com.norsarel.conveniencego.profile.activities.CongoProfileActivity;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.webservice.CompanyInfoTask;

public class PayAtPOSActivity extends BaseActivity {
    private Context context;
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();
    private final String profileTag = CongoProfileActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing is shown and no load starts when the app is not initialized.
        if (!app.isInitialized()) {
            return;
        }

        setContentView(R.layout.congo_loading_wait);
        // Kept for finishLoad, which passes it to handleLoadResult next to the activity itself.
        context = this;

        if (NetworkUtils.isNetworkAvailable(this)) {
            loadBarcode();
        } else { //no network available
            AlertDialog.Builder builder = ErrorMessages.getInstance()
                    .buildErrorDialog(ErrorCode.NO_NETWORK_CONNECTION, this);
            builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void loadBarcode(){
        String barcode = this.app.getCompanyCode();
        new LoadBarcodeTask().executeOnExecutor(CompanyInfoTask.THREAD_POOL_EXECUTOR, barcode);
    }
    class LoadBarcodeTask extends CompanyInfoTask{


        @Override
        protected Boolean loadCompanyInfo(String... params) {
            return super.loadCompanyInfo(params);
        }

        @Override
        protected void finishLoad(Boolean success) {
            // The finally block pairs this warn entry with an info entry even when finishLoad or
            // handleLoadResult throws.
            logger.warn(profileTag);
            try {
                super.finishLoad(success);
                // Only a true result from handleLoadResult opens POSActivity; finishing afterwards
                // takes this loading screen off the back stack.
                if (handleLoadResult(success, PayAtPOSActivity.this,
                        app, context, this.getException())){
                    Intent payAtPos = new Intent(PayAtPOSActivity.this, POSActivity.class);
                    startActivity(payAtPos);
                    finish();
                }
            } finally {
                logger.info(profileTag);
            }
        }
    }

}
