/*
 * A Button that sets its background from the style under its style id each time it is attached.
 * Its text can fall back to a label stored under that same id for the brand passed to setLabel.
 */
package StyledViewObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.util.ViewFactory;

/**
 * A Button that takes its style from the configuration once it is attached.
 */
public class StyledButtonView extends Button implements Styleable {

    protected String styleId;

    /**
     * Only setLabel changes this, so a button attached before setLabel is styled for the default
     * brand.
     */
    protected int styleIndex = -1;

    public StyledButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledButtonView(final String styleId, final Context context) {
        super(context);
        this.styleId = styleId;
    }

    /**
     * Takes the brand's style and shows the text. An empty text, or "Unstyled", shows the label
     * stored under the style id for the brand instead.
     */
    public void setLabel(final CharSequence text, final int styleIndex) {
        this.styleIndex = styleIndex;
        // A null text is treated like an empty one, so it also falls back to the stored label.
        final String value = text == null ? "" : text.toString();
        if (value.length() == 0 || value.equals("Unstyled")) {
            showLabel();
        } else {
            setText(text);
        }
    }

    /**
     * Shows the label stored under the style id, when there is one.
     */
    protected void showLabel() {
        // When findLabel gives nothing, or something that is not a StyledLabel, the current text
        // is left unchanged.
        final Object label = ViewFactory.findLabel(styleIndex, styleId);
        if (label instanceof StyledLabel) {
            setText(((StyledLabel) label).getText());
        }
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
