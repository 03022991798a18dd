/*
 * A ListView that applies the matching style each time it is attached to a window, once setStyleId
 * has given it an id.
 */
package StyledViewObjects;

import android.content.Context;
import android.widget.ListView;

/**
 * A ListView that takes its style from the configuration once it is attached. It starts without a style id.
 */
public class StyledListView extends ListView implements Styleable {

    protected String styleId;

    protected int styleIndex = -1;

    /**
     * This is the only constructor, so the style index stays -1 and the default brand's style is
     * used.
     */
    public StyledListView(final Context context) {
        super(context);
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
