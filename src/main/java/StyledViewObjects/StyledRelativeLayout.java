/*
 * A RelativeLayout that is styled on attach and can be built from a layout, or in code with a
 * style id and optionally a brand index.
 */
package StyledViewObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that takes its style from the configuration once it is attached.
 */
public class StyledRelativeLayout extends RelativeLayout implements Styleable {

    protected String styleId;

    protected int styleIndex = -1;

    /**
     * From a layout both style fields keep their defaults, so a style id has to be set before
     * attaching for any style to apply.
     */
    public StyledRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Delegates with -1, the default brand, so the two code constructors differ only in the brand
     * they style for.
     */
    public StyledRelativeLayout(final String styleId, final Context context) {
        this(styleId, -1, context);
    }

    public StyledRelativeLayout(final String styleId, final int styleIndex, final Context context) {
        super(context);
        this.styleId = styleId;
        this.styleIndex = styleIndex;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StyledViewStyler.applyStyle(this);
    }

    @Override
    public String getStyleId() {
        return styleId;
    }

    @Override
    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }

    @Override
    public int getStyleIndex() {
        return styleIndex;
    }
}
