package jim.h.common.android.lib.zxing.config;

/**
 * Stand-in for the scan settings of the zxing library jim.h.common.android.lib.zxing. The
 * stand-in capture activity has nothing to set, so the defaults are all there is.
 */
public class ZXingLibConfig {
}
