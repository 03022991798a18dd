/*
 * Looks up a label for its style id and style index when it is constructed, and keeps the label's
 * text as a template that setArgs fills in through PluralFormatter. setDefaultText and
 * stripUnstyled let callers show literal text instead.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledTextView;

import android.content.Context;

import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.util.PluralFormatter;
import com.solbetor.finder.util.ViewFactory;

/**
 * A styled text view that shows the label stored under its style id, when there is one.
 */
public class StandardTextView extends StyledTextView {

    /**
     * Ends a text that is shown as given; the ending itself is not shown.
     */
    public static final String UNSTYLED = "_Unstyled";

    /**
     * Null when no StyledLabel exists for the style, which turns setArgs into a no-op.
     */
    private String labelText;

    public StandardTextView(final String styleId, final int styleIndex, final Context context) {
        super(styleId, styleIndex, context);
        final Object label = ViewFactory.findLabel(styleIndex, styleId);
        // Any other kind of label, or none at all, leaves the view's text unset.
        if (label instanceof StyledLabel) {
            labelText = ((StyledLabel) label).getText();
            setText(labelText);
        }
    }

    /**
     * Shows the label's text formatted with the arguments. Without a label nothing changes.
     */
    public void setArgs(final Object... args) {
        if (labelText != null) {
            // Always formats the original label text, so repeated calls do not build on each
            // other's output.
            setText(PluralFormatter.format(labelText, args));
        }
    }

    /**
     * Shows the text in place of the label. A text ending in "_Unstyled" is shown without that
     * ending.
     */
    public void setDefaultText(final CharSequence text) {
        setText(stripUnstyled(text));
    }

    /**
     * The text without a trailing "_Unstyled"; null becomes "".
     */
    public static CharSequence stripUnstyled(final CharSequence text) {
        if (text == null) {
            return "";
        }
        final String value = text.toString();
        // For example, "Open_Unstyled" becomes "Open", while "Open" comes back unchanged.
        // subSequence keeps any spans of the original text.
        return value.endsWith(UNSTYLED) ? text.subSequence(0, value.length() - UNSTYLED.length()) : text;
    }
}
