package jim.h.common.android.lib.zxing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;

/**
 * Stand-in for the capture activity of the zxing library jim.h.common.android.lib.zxing. It
 * returns a result set with setScanResult as the zxing one does. With none set, it stays open for
 * the manual input listener, if one is registered; a message its handler receives carrying an
 * Intent is returned as the scan result.
 */
public class CaptureActivity extends com.google.zxing.client.android.CaptureActivity {

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Intent) {
                returnResult((Intent) msg.obj);
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onNoScanResult() {
        if (IntentIntegrator.manualInputListener != null) {
            IntentIntegrator.manualInputListener.onManualInput(this);
        } else {
            super.onNoScanResult();
        }
    }
}
