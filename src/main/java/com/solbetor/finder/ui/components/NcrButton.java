/*
 * The constructor applies styleId through StyledButtonView, then sets the text colour from the
 * style that ViewFactory.findLabel returns for textStyle, the background and centring. setIcons is
 * called afterwards to put stacked icons above the text and set the text from the label for the
 * brand and style id. Both lookups return Object and are type-checked before use.
 */
package com.solbetor.finder.ui.components;

import StyledViewObjects.StyledButtonView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.solbetor.finder.entities.styledviewdata.StyledLabel;
import com.solbetor.finder.util.ViewFactory;

/**
 * A pay-at-pump menu button: the label stored under its style id over an icon, on a background
 * image.
 */
public class NcrButton extends StyledButtonView {

    /**
     * The text takes the first colour of the button style stored under textStyle, with its
     * pressed colour while pressed.
     */
    public NcrButton(final String styleId, final String textStyle, final int background, final Context context) {
        super(styleId, context);
        final Object style = ViewFactory.findLabel(-1, textStyle);
        // Only a StyledButton with at least one colour changes the text colour; otherwise the
        // colour set by the superclass stays.
        if (style instanceof StyledButton && ((StyledButton) style).getColours() != null
                && !((StyledButton) style).getColours().isEmpty()) {
            final StateColor colour = ((StyledButton) style).getColours().get(0);
            // The first state set that matches wins, so pressed must come first; the empty set
            // matches every other state.
            setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                    new int[]{colour.getPressed(), colour.getNormal()}));
        }
        setBackgroundResource(background);
        setGravity(Gravity.CENTER);
    }

    /**
     * Stacks the icon layers above the text and shows the brand's label for the style id.
     */
    public void setIcons(final int[] icons, final int brandId, final String styleId) {
        // LayerDrawable draws the layers in array order, so the first icon is at the bottom.
        final Drawable[] layers = new Drawable[icons.length];
        for (int i = 0; i < icons.length; i++) {
            layers[i] = getResources().getDrawable(icons[i]);
        }
        setCompoundDrawablesWithIntrinsicBounds(null, new LayerDrawable(layers), null, null);

        final Object label = ViewFactory.findLabel(brandId, styleId);
        // Any other lookup result leaves the current text.
        if (label instanceof StyledLabel) {
            setText(((StyledLabel) label).getText());
        }
    }
}
