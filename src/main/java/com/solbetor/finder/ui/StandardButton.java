/*
 * Styled button for screens. The style-id constructor shows the configured label at once, while
 * the AttributeSet constructor, used for inflation, leaves labelling to the superclass.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledButtonView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A styled button that shows the label stored under its style id, when there is one.
 */
public class StandardButton extends StyledButtonView {

    public StandardButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardButton(final String styleId, final Context context) {
        super(styleId, context);
        showLabel();
    }

    /**
     * Shows the text in place of the label. A text ending in "_Unstyled" is shown without that
     * ending.
     */
    public void setDefaultText(final CharSequence text) {
        // Uses StandardTextView's stripping, so both views treat the "_Unstyled" ending alike and
        // show null as empty.
        setText(StandardTextView.stripUnstyled(text));
    }
}
