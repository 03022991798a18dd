package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the zxing Barcode Scanner's CaptureActivity (com.google.zxing.client.android).
 * There is no camera to scan with: the activity returns, as a scan, the result last set with
 * setScanResult (used once), under the extras SCAN_RESULT and SCAN_RESULT_FORMAT; with none set,
 * it is cancelled.
 */
public class CaptureActivity extends Activity {

    private static String nextContents;
    private static String nextFormatName;

    /**
     * Sets what the next capture activity started returns as its scan.
     */
    public static synchronized void setScanResult(String contents, String formatName) {
        nextContents = contents;
        nextFormatName = formatName;
    }

    private static synchronized Intent takeScanResult() {
        if (nextContents == null) {
            return null;
        }
        // Only these two extras; the zxing app also adds others, such as SCAN_RESULT_BYTES, when
        // it has them.
        Intent result = new Intent("com.google.zxing.client.android.SCAN");
        result.putExtra("SCAN_RESULT", nextContents);
        result.putExtra("SCAN_RESULT_FORMAT", nextFormatName);
        nextContents = null;
        nextFormatName = null;
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = takeScanResult();
        if (result != null) {
            returnResult(result);
        } else {
            onNoScanResult();
        }
    }

    protected void returnResult(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }

    protected void onNoScanResult() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
