/*
 * A TextView that is styled on attach; StyledSpinner, for example, uses it as its item text with a
 * relative style id.
 */
package StyledViewObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that takes its style from the configuration once it is attached.
 */
public class StyledTextView extends TextView implements Styleable {

    protected String styleId;

    protected int styleIndex = -1;

    /**
     * From a layout the style id stays null until setStyleId is called, and the index stays -1.
     */
    public StyledTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A relative id such as ".Item" resolves only once the view sits inside a styled parent that
     * has an id.
     */
    public StyledTextView(final String styleId, final int styleIndex, final Context context) {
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
