/*
 * Stacks several resource drawables into one Drawable, tinting each by multiplying it with the
 * colour at the same index. The public constructor loads one drawable per resource id, then
 * filterEmptyLayers tints the layers and removes any whose colour is missing or zero. Drawing,
 * alpha, bounds and visibility are forwarded to every remaining layer, while size queries answer
 * from the first remaining layer.
 */
package com.solbetor.finder.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LayeredDrawable extends Drawable {

    /**
     * Index order is draw order; after filtering, the array holds only the kept layers, in their
     * original relative order.
     */
    private Drawable[] layers;

    private LayeredDrawable(final int[] resIds, final Context context) {
        // One layer per resource id, each looked up through the context's Resources at
        // construction.
        layers = new Drawable[resIds.length];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = context.getResources().getDrawable(resIds[i]);
        }
    }

    /**
     * Combines other Drawable instances into one, drawn over each other.
     * Each drawable must have a colour; layers without a non-zero colour are dropped.
     * @param resIds
     *            the resource ids of the drawables to combine.
     * @param colors
     *            the colors to be used to color the separate layers corresponding to the resource ids indexes
     */
    public LayeredDrawable(final int[] resIds, final List<Integer> colors, final Context context) {
        this(resIds, context);
        filterEmptyLayers(colors);
    }

    @Override
    public void draw(final Canvas canvas) {
        // Layers draw in array order, so a later layer paints over earlier ones.
        for (int i = 0; i < layers.length; i++) {
            layers[i].draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        return -3;
    }

    @Override
    public void setAlpha(final int opacity) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].setAlpha(opacity);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        //do nothing, we manage individual colour filters
    }

    private void filterEmptyLayers(final List<Integer> colors) {
        List<Integer> colorsList;
        //a missing list is treated as empty, which drops every layer
        if (colors == null) {
            colorsList = new ArrayList<Integer>();
        } else {
            colorsList = colors;
        }
        // Worked example: three ids with colours [red, 0] tint layer 0, drop layer 1 for its zero
        // colour and drop layer 2 for having no colour entry, giving nullCount 2 and a one-element
        // array.
        final int nullCount = colorLayers(colorsList);
        if (nullCount > 0) {
            // Compaction copies the non-null layers forward, in order, into an array sized for the
            // survivors.
            final Drawable[] newlayers = new Drawable[layers.length - nullCount];
            int count = 0;
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    newlayers[count] = layers[i];
                    count++;
                }
            }
            layers = newlayers;
        }
        // With every layer dropped, the drawable marks itself invisible, and the loop in
        // setVisible then has nothing to forward to.
        if (layers.length == 0) {
            setVisible(false, false);
        }
    }

    private int colorLayers(final List<Integer> colors) {
        int nullCount = 0;
        for (int i = 0; i < layers.length; i++) {
            // Each colour entry must be non-null, since it is unboxed for the comparison with 0;
            // colours beyond the number of layers are ignored.
            if (i < colors.size() && colors.get(i) != 0) {
                layers[i].setColorFilter(colors.get(i), PorterDuff.Mode.MULTIPLY);
            } else {
                nullCount++;
                layers[i] = null;
            }
        }
        return nullCount;
    }

    @Override
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        super.setBounds(left, top, right, bottom);
        for (int i = 0; i < layers.length; i++) {
            // Every layer gets the same bounds, so all of them fill the same rectangle.
            layers[i].setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setBounds(final Rect bounds) {
        super.setBounds(bounds);
        for (int i = 0; i < layers.length; i++) {
            layers[i].setBounds(bounds);
        }
    }

    @Override
    public boolean setVisible(final boolean visible, final boolean restart) {
        for (int i = 0; i < layers.length; i++) {
            layers[i].setVisible(visible, restart);
        }
        // The return value is the base Drawable's report of its own visibility change, not any
        // layer's.
        return super.setVisible(visible, restart);
    }

    @Override
    public int getIntrinsicHeight() {
        // After filtering, layers[0] is the first kept layer, which may come from a later resource
        // id; with no layers left, the base Drawable defaults apply.
        return layers.length == 0 ? super.getIntrinsicHeight() : layers[0].getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return layers.length == 0 ? super.getIntrinsicWidth() : layers[0].getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return layers.length == 0 ? super.getMinimumHeight() : layers[0].getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return layers.length == 0 ? super.getMinimumWidth() : layers[0].getMinimumWidth();
    }
}
