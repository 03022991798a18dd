package jim.h.common.android.lib.zxing.integrator;

/**
 * Stand-in for the scan result of the zxing library jim.h.common.android.lib.zxing: the text
 * and format name, both null for a cancelled scan.
 */
public final class IntentResult {

    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }
}
