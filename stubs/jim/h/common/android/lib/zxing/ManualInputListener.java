package jim.h.common.android.lib.zxing;

/**
 * Stand-in for the zxing library jim.h.common.android.lib.zxing: the hook that lets the screen
 * that started a scan offer typed input in the capture activity instead.
 */
public interface ManualInputListener {
    void onManualInput(CaptureActivity activity);
}
