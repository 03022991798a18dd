/*
 * A TableRow that gets its style id in code and is styled from it each time it is attached to a
 * window.
 */
package StyledViewObjects;

import android.content.Context;
import android.widget.TableRow;

/**
 * A TableRow that takes its style from the configuration once it is attached.
 */
public class StyledRow extends TableRow implements Styleable {

    protected String styleId;

    /**
     * No constructor or method here sets it, so rows are styled for the default brand.
     */
    protected int styleIndex = -1;

    public StyledRow(final String styleId, final Context context) {
        super(context);
        this.styleId = styleId;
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
