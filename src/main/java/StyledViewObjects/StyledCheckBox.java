/*
 * A CheckBox that looks up its background style under the id given at construction when it is
 * attached to a window.
 */
package StyledViewObjects;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A CheckBox that takes its style from the configuration once it is attached.
 */
public class StyledCheckBox extends CheckBox implements Styleable {

    protected String styleId;

    /**
     * Nothing in this class changes it, so unless a subclass sets it, the check box is styled for
     * the default brand.
     */
    protected int styleIndex = -1;

    public StyledCheckBox(final Context context, final String styleId) {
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
