/*
 * A ScrollView inflated from layouts that applies the style under its style id when it is
 * attached.
 */
package StyledViewObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that takes its style from the configuration once it is attached.
 */
public class StyledScrollView extends ScrollView implements Styleable {

    protected String styleId;

    protected int styleIndex = -1;

    /**
     * The style id starts null. setStyleId must be called before attaching; otherwise the styler
     * skips this view and its look stays as inflated.
     */
    public StyledScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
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
