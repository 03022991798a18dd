/*
 * An EditText that is styled from the configuration on attach and can be created either from a
 * layout or in code with a style id.
 */
package StyledViewObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that takes its style from the configuration once it is attached.
 */
public class StyledEditTextView extends EditText implements Styleable {

    protected String styleId;

    /**
     * Never changed in this class, so the default brand's style is used.
     */
    protected int styleIndex = -1;

    /**
     * A view inflated from a layout has no style id until setStyleId is called. Without an id,
     * attaching leaves its look unchanged.
     */
    public StyledEditTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledEditTextView(final String styleId, final Context context) {
        super(context);
        this.styleId = styleId;
    }

    /**
     * Fills the field with the given text, for example a value saved earlier.
     */
    public void setDefaultText(final String text) {
        setText(text);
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
