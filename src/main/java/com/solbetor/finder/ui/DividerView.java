/*
 * Draws a divider by tiling a StateListDrawable from DividerDrawableFactory as the view's
 * background, sized to a whole number of tiles. Callers first call configure with the bitmap
 * resource, the divider style and the maximum line size, then call setAvailableSize, which stores
 * positive sizes and calls updateTiling. Tiling picks the horizontal or vertical path and builds
 * the drawable in createTileDrawable, which also records tileWidth and tileHeight. It then sets
 * the layout and measured size to the rounded-down tile multiple and applies the background and
 * orientation adjustments. Nothing changes until the divider has at least one colour.
 */
package com.solbetor.finder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import StyledViewObjects.drawables.DividerDrawableFactory;

import com.solbetor.finder.entities.styledviewdata.StyledDivider;
import com.solbetor.finder.util.TileMath;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.BitmapScaler;

/**
 * A divider line that tiles its drawable to fill the available width or
 * height.
 */
public class DividerView extends View {
    public DividerView(final Context context, final boolean horizontal) {
        super(context);
        this.horizontal = horizontal;
        this.setEnabled(true);
        // Taking the parent's drawable state lets the StateListDrawable background follow the
        // parent's pressed or selected state.
        this.setDuplicateParentStateEnabled(true);
    }

    private boolean horizontal = true;

    private StyledDivider divider;

    private int resourceId;

    private int maxLineSize;

    /**
     * Written by createTileDrawable and then read as the divisor when the available length is
     * rounded down to whole tiles.
     */
    private int tileWidth = 0;

    private int tileHeight = 0;

    /**
     * Stays 0 until a positive width arrives, because setAvailableWidth ignores zero and negative
     * values, so it can never be set back to 0.
     */
    private int availableWidth = 0;

    private int availableHeight = 0;

    /**
     * Must run before setAvailableSize, since tiling reads resourceId and divider; with a null
     * divider, tiling does nothing.
     */
    public void configure(final int resourceId, final StyledDivider divider, final int maxLineSize) {
        this.resourceId = resourceId;
        this.divider = divider;
        this.maxLineSize = maxLineSize;
    }

    private StateListDrawable createTileDrawable(final int maxLineSize) {
        final Bitmap bitmap = ViewFactory.loadBitmap(resourceId, getContext());
        StateListDrawable drawable = DividerDrawableFactory.create(bitmap, divider, horizontal, maxLineSize, this.getContext());
        // The tile size comes from the built drawable's intrinsic size and is passed through the
        // TileMath clamps with 1 and the available size as limits, before the tile-count division
        // in tileHorizontally and tileVertically.
        tileWidth = drawable.getIntrinsicWidth();
        tileHeight = drawable.getIntrinsicHeight();
        tileWidth = TileMath.clampMin(tileWidth, 1);
        tileHeight = TileMath.clampMin(tileHeight, 1);
        tileWidth = TileMath.clampMax(tileWidth, availableWidth);
        tileHeight = TileMath.clampMax(tileHeight, availableHeight);
        // The source bitmap goes to BitmapScaler.recycle once the drawable has been built from it.
        BitmapScaler.recycle(bitmap);
        return drawable;
    }

    private void updateTiling() {
        // A horizontal view whose width is still 0 falls through to the vertical branch when a
        // height is known; with neither size positive, nothing changes.
        if (horizontal && availableWidth > 0) {
            tileHorizontally();
        } else if (availableHeight > 0) {
            tileVertically();
        }
    }

    private void applyTileBackground(final StateListDrawable drawable) {
        setBackgroundDrawable(drawable);
        applyOrientation(this, horizontal);
    }

    private void tileHorizontally() {
        if (hasColours()) {
            final StateListDrawable drawable = createTileDrawable(getMaxTileSizeHorizontal());
            // Width rounds down to whole tiles: availableWidth 250 and tileWidth 40 give 250 / 40
            // = 6, so 240 px, and the height is the drawable's own height. createTileDrawable must
            // run first because it sets tileWidth.
            applyMeasuredSize(((availableWidth / tileWidth) * tileWidth), drawable.getIntrinsicHeight());
            applyTileBackground(drawable);
        }
    }

    private void tileVertically() {
        if (hasColours()) {
            final StateListDrawable drawable = createTileDrawable(getMaxTileSize());
            // Same rounding on the height: availableHeight 130 with tileHeight 20 gives 6 tiles,
            // so 120 px.
            final int height = ((availableHeight / tileHeight) * tileHeight);
            applyVerticalSize(drawable.getIntrinsicWidth(), height);
            applyTileBackground(drawable);
        }
    }

    // line style value 1 is a solid line
    private int getMaxTileSizeHorizontal() {
        // Non-solid styles cap the tile at maxLineSize and the available width, e.g. maxLineSize
        // 20 and width 12 give 12; solid lines are capped by the line's thickness instead.
        return divider.getLineStyle().getValue() == 1 ? getSolidLineMaxSize() : Math.min(maxLineSize, availableWidth);
    }

    private int getMaxTileSize() {
        // The vertical non-solid cap also includes the available height: maxLineSize 20, width 15
        // and height 30 give 15.
        return divider.getLineStyle().getValue() == 1 ? getSolidLineMaxSize() : Math.min(Math.min(maxLineSize, availableWidth), availableHeight);
    }

    private int getSolidLineMaxSize() {
        return horizontal ? getSolidHorizontalLineMaxSize() : getSolidVerticalLineMaxSize();
    }

    private int getSolidHorizontalLineMaxSize() {
        int maxSize;
        // A horizontal solid line's thickness is its height, so the cap uses availableHeight once
        // it is known and maxLineSize alone before that.
        if (availableHeight > 0) {
            maxSize = Math.min(maxLineSize, availableHeight);
        } else {
            maxSize = maxLineSize;
        }
        return maxSize;
    }

    private int getSolidVerticalLineMaxSize() {
        int maxSize;
        // A vertical solid line's thickness is its width, so the cap uses availableWidth once it
        // is known.
        if (availableWidth > 0) {
            maxSize = Math.min(maxLineSize, availableWidth);
        } else {
            maxSize = maxLineSize;
        }
        return maxSize;
    }

    private void applyOrientation(final DividerView view, final boolean horizontal) {
        if (horizontal) {
            ViewFactory.adjustForHorizontal(view);
        } else {
            ViewFactory.adjustForVertical(view);
        }
    }

    /**
     * Each size of 0 or less is ignored on its own, so a call with (0, 50) keeps the previous
     * width and still retiles.
     */
    public void setAvailableSize(final int availableWidth, final int availableHeight) {
        setAvailableWidth(availableWidth);
        setAvailableHeight(availableHeight);
        updateTiling();
    }

    public int getAvailableWidth() {
        return availableWidth;
    }

    public void setAvailableWidth(final int availableWidth) {
        if (availableWidth > 0) {
            this.availableWidth = availableWidth;
        }
    }

    public int getAvailableHeight() {
        return availableHeight;
    }

    public void setAvailableHeight(final int availableHeight) {
        if (availableHeight > 0) {
            this.availableHeight = availableHeight;
        }
    }

    private void applyMeasuredSize(final int width, final int height) {
        // Writes the size to the layout params and, through setMeasuredDimension, to the view's
        // measured size.
        setLayoutSize(width, height);
        setMeasuredDimension(width, height);
    }

    private void applyVerticalSize(final int width, final int height) {
        // The layout height is set to 0, while the measured height is the tiled height minus the
        // grandparent's vertical padding.
        setLayoutSize(width, 0);
        setMeasuredDimension(width, adjustForPadding(height));
    }

    private void setLayoutSize(final int width, final int height) {
        setLayoutWidth(width);
        setLayoutHeight(height);
    }

    private void setLayoutWidth(final int width) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Params are written only when present and different; nothing here requests a new layout.
        if (params != null && params.width != width) {
            params.width = width;
        }
    }

    private void setLayoutHeight(final int height) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
        }
    }

    private boolean hasColours() {
        // Requires a divider with a non-empty colour list; otherwise both tiling methods return
        // without touching the view.
        return divider != null && divider.getColours() != null && divider.getColours().size() > 0;
    }

    /**
     * Subtracts the vertical padding of a LinearLayout grandparent from the
     * given height.
     */
    private int adjustForPadding(final int measuredHeight) {
        int height;
        // Example: a measured 200 inside a LinearLayout grandparent with 8 px top and bottom
        // padding gives 184.
        if (getParent() != null && getParent().getParent() != null && getParent().getParent() instanceof LinearLayout) {
            final LinearLayout view = (LinearLayout) getParent().getParent();
            height = measuredHeight - view.getPaddingBottom() - view.getPaddingTop();
        } else {
            height = measuredHeight;
        }
        return height;
    }
}
