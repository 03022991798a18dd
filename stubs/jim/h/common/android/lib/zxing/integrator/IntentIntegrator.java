package jim.h.common.android.lib.zxing.integrator;

import android.app.Activity;
import android.content.Intent;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.ManualInputListener;
import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

/**
 * Stand-in for the scan starter of the zxing library jim.h.common.android.lib.zxing: starts the
 * capture activity for a result and reads that result back.
 */
public final class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    /** The activity that started the last scan, when it offers manual input. */
    public static ManualInputListener manualInputListener;

    private IntentIntegrator() {
    }

    /**
     * The config is ignored here; the library passes it to its capture activity as the scan
     * settings.
     */
    public static void initiateScan(Activity activity, ZXingLibConfig config) {
        manualInputListener = activity instanceof ManualInputListener ? (ManualInputListener) activity : null;
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Returns null for another request code, and a result with no contents for a scan that was
     * not completed.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null, null);
        }
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
