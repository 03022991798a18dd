/*
 * Runs the pay-at-pump entry flow: it checks that the app is initialized, then either takes the
 * store ID and pump number from the launching intent or asks the user for a pump tag by QR scan or
 * manual entry. Scanned or typed codes are turned into a URL, checked for parameter layout,
 * checksum and company match, and then saved to the shared app state. The company info is then
 * loaded, either from demo data or through DemoCheckTask in the background, and WaitViewScan opens
 * when it loads. Every exit path goes through finishWithResult, which stops the background service
 * and resets the app state.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.client.android.CaptureActivity;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.CompanyInfo;
import com.norsarel.conveniencego.demo.Broadcasts;
import com.norsarel.conveniencego.demo.DemoDataStore;
import com.norsarel.conveniencego.demo.DemoService;
import com.norsarel.conveniencego.services.PollServer;
import com.norsarel.conveniencego.util.DeviceInfo;
import com.norsarel.conveniencego.util.TagStore;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.webservice.CompanyInfoTask;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CongoPAPActivity extends BaseActivity {

    /**
     * Typed codes that clear the stored tags instead of starting a purchase; the manual dialog's
     * AllCaps filter makes typed "reset" match "RESET".
     */
    private static final List<String> resetCodes = new ArrayList<String>() {{
        add("RESET");
        add("CLEAR");
    }};

    private Context context;
    private DiagnosticLogger log = DiagnosticLogger.getInstance();
    private final String logTag = CongoPAPActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.warn(logTag);
        super.onCreate(savedInstanceState);

        // Nothing is set up when the app is not initialized, so later callbacks rely on this
        // branch having run.
        if (app.isInitialized()) {
            setContentView(R.layout.congo_loading_wait);

            context = this;

            ComponentName callingActivity = getCallingActivity();
            if (callingActivity != null) {
                log.debug(logTag, "calling class activity: [" + callingActivity.getClassName() + "]");
                log.debug(logTag, "calling package activity: [" + callingActivity.getPackageName() + "]");
            }
            Bundle extras = getIntent().getExtras();

            // Checking Action = Feature constant PAP
            String action = getIntent().getAction();
            // Only the PAP action starts a purchase; any other launch either shows an error passed
            // in the extras or ends the flow at once with result 1.
            if ((action != null) && action.equals(Congo.Feature.PAP.getAction())) {
                handlePapExtras(extras);
            }
            // Finish
            else {
                if (extras != null) {
                    if (extras.containsKey("isError") && extras.getBoolean("isError")) {
                        showErrorFromExtras(extras);
                    } else if (extras.containsKey("finished") && extras.getBoolean("finished")) {
                        finishWithResult(1);
                    } else {
                        finishWithResult(1);
                    }
                } else {
                    finishWithResult(1);
                }
            }
        }
    }

    /**
     * Starts the DemoService.
     */
    private void startDemoService() {
        log.warn(logTag, "Starting the DemoService");
        Intent startDemoServiceIntent = new Intent(this, DemoService.class);
        startService(startDemoServiceIntent);
    }

    /**
     * The DemoService is started before demo mode is known. loadCompanyAndOpenWaitView stops it again when
     * the company is not in demo mode. Both STORE_ID and PUMP_NUM must be present; otherwise the
     * user scans a QR code.
     */
    private void handlePapExtras(Bundle papExtras) {
        // The service starts before the demo-mode check, so loadCompanyAndOpenWaitView must stop
        // it on the non-demo and failed-demo paths.
        startDemoService();

        // Checking if extras are set.
        if ((papExtras != null) && papExtras.containsKey("STORE_ID") && papExtras.containsKey("PUMP_NUM")) {
            // Retrieving data
            String storeId = papExtras.getString("STORE_ID", "");
            String pumpNum = papExtras.getString("PUMP_NUM", "");

            // A store and pump given in extras skip the scan, so the QR-scanned flag is cleared to
            // match.
            app.setQrCodeScanned(false);
            app.setStoreId(storeId);
            app.setPumpNumber(pumpNum);

            String companyCode = app.getCompanyCode();
            // Only the company-level pin pad setting is used here; a scanned tag also needs the
            // tag-level setting (see handleScannedUrl).
            boolean isPinPadEnabled = DeviceInfo.getInstance(context).isCompanyPinPadEnabled(companyCode);

            if (isPinPadEnabled) {
                app.setPinPadEnabled(true);
            } else {
                app.setPinPadEnabled(false);
            }

            // Must run after the store, pump and pin pad values are set, because the loaded
            // company and the wait view read them from the app state.
            loadCompanyAndOpenWaitView();

        } else {
            launchQrScanner();
        }
    }

    /**
     * Finishing here removes this activity from the back stack, so going back from the wait view
     * does not land here again.
     */
    private void openWaitView() {
        Intent intent = new Intent(this, WaitViewScan.class);
        startActivity(intent);
        finish();
    }

    private void loadCompanyAndOpenWaitView() {
        statsTracker.reportActivity(this);

        final boolean demoMode = app.isDemoMode();

        // Demo mode loads the company from local demo data on the UI thread; if that data can't be
        // read, it falls back to the same network load as the non-demo path.
        if (demoMode) {
            // Demo access test
            try {
                CompanyInfo companyInfo = DemoDataStore.forCompany(app.getContext(), app.getCompanyCode()).loadCompany();
                app.setCompanyInfo(companyInfo);
                // Passes pass=true and a null exception because the local load has just succeeded;
                // handleLoadResult decides whether the wait view may open.
                boolean companyLoaded = new DemoCheckTask().handleLoadResult(true, this, app, context, null);
                if (companyLoaded) {
                    log.warn(logTag, "Starting WaitViewScan because we think we are demo");
                    openWaitView();
                }
            } catch (IOException e) {
                // DemoService is stopped because the flow continues as a non-demo load.
                stopService(new Intent(this, DemoService.class));
                new DemoCheckTask().executeOnExecutor(
                        CompanyInfoTask.THREAD_POOL_EXECUTOR,
                        new String[]{app.getCompanyCode()});
            }

        } else {
            stopService(new Intent(this, DemoService.class));
            new DemoCheckTask().executeOnExecutor(
                    CompanyInfoTask.THREAD_POOL_EXECUTOR,
                    new String[]{app.getCompanyCode()});
        }
    }

    private void showErrorFromExtras(Bundle bundle) {
        final ErrorCode errorCode;
        // A missing errorCode extra falls back to APPLICATION_ERROR; the "finished" extra decides
        // whether closing the dialog also ends the flow.
        if (bundle.get("errorCode") != null) {
            errorCode = (ErrorCode) bundle.get("errorCode");
        } else {
            errorCode = ErrorCode.APPLICATION_ERROR;
        }
        boolean finishAfter = bundle.getBoolean("finished");
        showErrorDialog(errorCode, finishAfter);
    }

    public void showErrorDialog(final ErrorCode errorCode, final boolean finishAfter) {
        AlertDialog.Builder builder = AppController.getInstance().getErrorMessages().buildErrorDialog(errorCode, this);

        // Not cancelable, so the only way to close it is the OK button, which is where the
        // finishAfter cleanup runs.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.congo_ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finishAfter) {
                            // Polling and the service are told to stop before the flow ends with
                            // result 2.
                            sendBroadcast(new Intent("Stop poll")); //Stop polling
                            sendBroadcast(new Intent(Broadcasts.STOP_SERVICE.getAction()));
                            finishWithResult(2);
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void launchQrScanner() {
        statsTracker.sendView(TrackingTypes.ScreenName.SCANQR_CODE);

        Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
        intentScan.setClass(this, CaptureActivity.class);
        intentScan.putExtra("PROMPT_MESSAGE", getString(R.string.congo_cant_scan));
        intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Request code 1 is the one onActivityResult checks for the scan result.
        startActivityForResult(intentScan, 1);
    }

    private boolean isResetCode(String res) {
        return resetCodes.contains(res);
    }

    public void manualCodeInputOk(View view) {
        // The button's root view is the dialog content, so the EditText is found there and not in
        // this activity's layout.
        String pumpEditText = ((EditText) view.getRootView().findViewById(R.id.pumpEditText)).getText().toString();

        // Manual input is wrapped in the same URL shape a QR code carries, so handleScannedUrl
        // checks both inputs the same way. Example: input "AAAAA1" with company "XYZ" gives tag
        // URL + "?tagID=AAAAA1&Company=XYZ"; with company "CONGO" the Company parameter is left
        // out.
        String res = app.getTagUrl() + "?tagID=" + pumpEditText;

        if (app.getCompanyCode() != null && !app.getCompanyCode().equals("CONGO")) {
            res += "&Company=" + app.getCompanyCode();
        }

        log.debug(logTag, "The input code is: " + res);

        // showManualCodeDialog stores the dialog in each button's tag so this handler can dismiss
        // it.
        AlertDialog alertDialog = (AlertDialog) view.getTag();
        // Checking if it's a RESET..
        if (isResetCode(pumpEditText)) {
            TagStore tagstore = new TagStore(this);
            tagstore.clear(app.getCompanyCode());
            log.warn(logTag, "tagId = " + app.getTagId());
            setResult(99);
            finish();
        } else {
            handleScannedUrl(res);
        }
        alertDialog.dismiss();
    }

    public void manualCodeInputCancel(View view) {
        // The tag holds the dialog, as in manualCodeInputOk; cancelling ends the activity without
        // setting a result here.
        AlertDialog alertDialog = (AlertDialog) view.getTag();
        alertDialog.dismiss();
        finish();
    }

    private void showManualCodeDialog() {
        statsTracker.sendView(TrackingTypes.ScreenName.MANUAL_CODE_ENTRY);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getResources().getString(R.string.congo_manual_qr_code_input_title);
        builder.setTitle(title);
        String msg = getResources().getString(R.string.congo_manual_qr_code_input_msg);
        builder.setMessage(msg);

        final View customView = getLayoutInflater().inflate(R.layout.manual_code_input, null);
        builder.setView(customView);

        final EditText pumpEditText = (EditText) customView.findViewById(R.id.pumpEditText);
        // Forces uppercase so tag IDs and reset codes compare against uppercase text.
        pumpEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        pumpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posting delays the keyboard request until the view is ready to receive input.
                pumpEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.showSoftInput(pumpEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        Bundle extras = this.getIntent().getExtras();
        // An optional "default code" extra prefills the field.
        if (extras != null && extras.containsKey("default code")) {
            String defaultCode = extras.getString("default code");
            pumpEditText.setText(defaultCode);
        }

        ImageView inputClearEditText = (ImageView) customView.findViewById(R.id.manualCodeInputClearEditText);
        inputClearEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pumpEditText.setText(null);
            }
        });

        // Dismissing with back finishes the activity, the same as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);

        // Both buttons carry the dialog as their tag for manualCodeInputOk and
        // manualCodeInputCancel.
        customView.findViewById(R.id.manualCodeInputCancelButton).setTag(dialog);
        customView.findViewById(R.id.manualCodeInputOkButton).setTag(dialog);

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the scan started by launchQrScanner.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String res = intent.getStringExtra("SCAN_RESULT");
                log.debug(logTag, "URL = " + res);
                handleScannedUrl(res);
            } else if (resultCode == RESULT_CANCELED) {
                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.CANCEL_SCAN_QR_CODE, "Cancel", 0);
                log.debug(logTag, "QR input canceled or Write it manually");
                finishWithResult(1);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.CANCEL_SCAN_QR_CODE, "Back Button", 0);
                finishWithResult(2);
                finish();
            } else if (resultCode == 98) {
                statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.CANCEL_SCAN_QR_CODE, "Can't Scan", 0);
                showManualCodeDialog();
            }
        }
    }

    /**
     * Accepts only a query of "tagID=<id>" or "tagID=<id>&Company=<code>" in that order. With no
     * Company, the code defaults to "CONGO". Any parse failure, such as a URL with no query (null
     * clause), a pair without "=" or a tag ID shorter than six characters, ends in the catch block
     * with the SiteNotFound dialog.
     */
    private void handleScannedUrl(String url) {
        boolean isAppIdOkForClearAndReset;
        boolean isCompanyCodeOkForClearAndReset;
        try {
            URL me = new URL(url);

            String clause = me.getQuery();
            String[] params = clause.split("&");

            String tagIdKey = "tagID";
            String companyCodeKey = "Company";

            String tagId;
            String companyCode = null;
            // More than two parameters is rejected at once, before any key is checked.
            if (params.length > 2) {
                log.debug(logTag, "Too many parameters in the scanned URL - " + url);
                showErrorDialog(ErrorCode.SiteNotFound, true);
                statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.INVALID_QR_CODE, "Invalid URL", 0);
                return;
            } else if (params.length == 1) {
                String[] keyValue = params[0].split("=");
                if (!keyValue[0].equals(tagIdKey)) {
                    log.debug(logTag, "Invalid parameter name tagID - " + url);
                    showErrorDialog(ErrorCode.SiteNotFound, true);
                    statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.INVALID_QR_CODE, "Invalid URL", 0);
                    return;
                }
                tagId = keyValue[1];
                companyCode = "CONGO";
            } else {
                // Keys are checked by position, so "Company=X&tagID=Y" is rejected even though
                // both keys are present.
                if (!params[0].split("=")[0].equals(tagIdKey) || (!params[1].split("=")[0].equals(companyCodeKey))) {
                    log.debug(logTag, "Invalid parameter name - " + url);
                    showErrorDialog(ErrorCode.SiteNotFound, true);
                    statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.INVALID_QR_CODE, "Invalid URL", 0);
                    return;
                }
                String[] keyValue1 = params[0].split("=");
                tagId = keyValue1[1];
                keyValue1 = params[1].split("=");
                companyCode = keyValue1[1];
            }

            //Verifying If AppId is OK for using Clear and Reset in scanning a QR Code
            if (companyCode.equals("CONGO") || app.getAppId().equals("CONGO")) {
                log.debug(logTag, "AppId is CONGO...");
                isAppIdOkForClearAndReset = true;
            } else if (companyCode != null && companyCode.equals(app.getAppId())) {
                log.debug(logTag, "company code is equal to APP_ID...");
                isAppIdOkForClearAndReset = true;
            } else {
                log.debug(logTag, "Company different from AppId, no VALID_CLEAR_RESET");
                isAppIdOkForClearAndReset = false;
            }

            log.debug(logTag, "tagId: " + tagId);
            log.debug(logTag, "Company Code: " + companyCode);

            boolean isChecksumOk = validateChecksum(tagId);
            if (!isChecksumOk) {
                statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.INVALID_QR_CODE, "Invalid Checksum", 0);
            }

            // When the current company is "CONGO", any scanned company is accepted; otherwise they
            // must match exactly.
            if (companyCode != null && !app.getCompanyCode().equals("CONGO")) {
                isCompanyCodeOkForClearAndReset = companyCode.equals(app.getCompanyCode());
            } else {
                isCompanyCodeOkForClearAndReset = true;
            }

            // The non-short-circuit & evaluates all three flags; the tag is accepted only if every
            // check passes.
            boolean isAppValidClearAndReset = isChecksumOk & isAppIdOkForClearAndReset & isCompanyCodeOkForClearAndReset;

            if (isAppValidClearAndReset) {
                // The tag ID and URL are saved only after validation, so rejected codes leave the
                // app state unchanged.
                app.setTagId(tagId);
                app.setScannedUrl(url);
                statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.VALID_QR_CODE, "Valid Checksum & URL", 0);

                // Pin pad needs both the company setting and the per-tag setting, unlike the
                // extras path, which checks only the company.
                boolean isPinPadEnabled = DeviceInfo.getInstance(context).isCompanyPinPadEnabled(app.getCompanyCode()) && DeviceInfo.getInstance(context).isTagPinPadEnabled(tagId);

                app.setPinPadEnabled(isPinPadEnabled);
                loadCompanyAndOpenWaitView();
            } else {
                log.debug(logTag, "invalid QRCode validation checksum - " + isChecksumOk + " & VALID_CLEAR_RESET - " + isAppValidClearAndReset);
                showErrorDialog(ErrorCode.SiteNotFound, true);
                statsTracker.sendEvent(TrackingTypes.Category.VALIDATION, TrackingTypes.Event.INVALID_QR_CODE, "Invalid Checksum & URL", 0);
            }

        }
        catch (Exception e) {
            log.info(logTag, "handleCode()", e);
            showErrorDialog(ErrorCode.SiteNotFound, true);
            statsTracker.sendException(ErrorCode.SiteNotFound.name(), e, false);
        }
    }

    /**
     * The sixth character must be a base-36 check digit of the sum of the first five character
     * codes: 0-9 map to '0'-'9' and 10-35 to 'A'-'Z'. Example: "AAAAA" sums to 5*65=325, 325%36=1,
     * so "AAAAA1" passes. Characters after the sixth are ignored, and shorter IDs throw
     * ArrayIndexOutOfBoundsException.
     */
    private boolean validateChecksum(String tagId) {
        char[] tagIdArray = tagId.toCharArray();
        int accum = 0;
        for (int i = 0; i < 5; i++) {
            accum += tagIdArray[i];
        }
        int base = accum % 36;
        if (base < 10) {
            base += '0';
        } else {
            base += 'A' - 10;
        }
        return tagIdArray[5] == base;
    }

    /**
     * Finish PAP flow with some <code>result</code>.
     * Stop {@link DemoService} or {@link PollServer} depends on company demo mode.
     */
    public void finishWithResult(int result) {
        log.debug(logTag, "Returning result to initial activity");

        // Result codes used in this class: 1 for normal or cancelled completion, 2 after a
        // finishing error, 99 for a reset code.
        setResult(result, new Intent());

        // Stops the service that matches the company's mode: the demo service in demo mode, the
        // poll server otherwise.
        boolean demoMode = app.isDemoMode();
        if (demoMode) {
            stopService(new Intent(this, DemoService.class));
        } else {
            stopService(new Intent(this, PollServer.class));
        }

        // Clears the shared app state before finishing, so a stored tag, store or pump does not
        // carry into the next flow.
        app.resetState();

        super.finish();
    }

    // Loads the company info in the background and opens the wait view when the result passes
    class DemoCheckTask extends CompanyInfoTask {
        @Override
        protected Boolean doInBackground(String... params) {
            return loadCompanyInfo(params);
        }

        @Override
        protected void onPostExecute(Boolean o) {
            finishLoad(o);
        }

        @Override
        protected Boolean loadCompanyInfo(String... params) {
            log.warn(logTag);
            try {
                return super.loadCompanyInfo(params);
            } finally {
                log.info(logTag);
            }
        }

        @Override
        protected void finishLoad(Boolean pass) {
            log.warn(logTag);
            try {
                super.finishLoad(pass);

                // The exception from the background load goes to handleLoadResult; the wait view
                // opens only when it reports the company as loaded.
                boolean companyLoaded = handleLoadResult(pass, CongoPAPActivity.this, app, context, getException());
                if (companyLoaded) {
                    openWaitView();
                }
            } finally {
                log.info(logTag);
            }
        }
    }

}
