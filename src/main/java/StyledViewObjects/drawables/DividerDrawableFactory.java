/*
 * Draws divider tiles into bitmaps and wraps them in a StateListDrawable, so one divider drawable
 * switches between its normal and pressed colours as the view's state changes. create builds three
 * tiles, one per state, each made by createTile from the same inputs.
 */
package StyledViewObjects.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledDivider;

/**
 * Builds the repeating tile of a divider: pressed or selected it uses the pressed colours,
 * otherwise the normal ones.
 */
public final class DividerDrawableFactory {

    private DividerDrawableFactory() {
    }

    /**
     * The tile is the bitmap repeated and tinted with the divider's first colour, or, without a
     * bitmap, a line one pixel thick per colour. A solid line (line style 1) runs the whole tile;
     * any other style draws the first half of it, so repeated tiles give a dashed line. The tile
     * is maxLineSize long along the divider.
     */
    public static StateListDrawable create(final Bitmap bitmap, final StyledDivider divider, final boolean horizontal, final int maxLineSize, final Context context) {
        final StateListDrawable drawable = new StateListDrawable();
        // Pressed and selected both use the pressed colours. The empty state set comes last
        // because the first matching entry wins.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createTile(bitmap, divider, horizontal, maxLineSize, true, context));
        drawable.addState(new int[]{android.R.attr.state_selected}, createTile(bitmap, divider, horizontal, maxLineSize, true, context));
        drawable.addState(new int[]{}, createTile(bitmap, divider, horizontal, maxLineSize, false, context));
        return drawable;
    }

    private static BitmapDrawable createTile(final Bitmap bitmap, final StyledDivider divider, final boolean horizontal, final int maxLineSize, final boolean pressed, final Context context) {
        final int colourCount = divider.getColours().size();
        // A size of 0 or less still gives a tile one pixel long.
        final int length = Math.max(maxLineSize, 1);
        // Without a bitmap, each colour gets its own one-pixel line, so three colours make a tile
        // three pixels thick.
        final int thickness = bitmap != null ? (horizontal ? bitmap.getHeight() : bitmap.getWidth()) : colourCount;
        final Bitmap tile = horizontal
                ? Bitmap.createBitmap(length, thickness, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(thickness, length, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(tile);
        final Paint paint = new Paint();
        // For a tile 10 long, a solid line draws 10 pixels and a dashed one draws 5, leaving 5
        // blank. For a tile 1 long, both styles draw the single pixel.
        final int drawn = divider.getLineStyle().getValue() == 1 ? length : Math.max(length / 2, 1);

        for (int i = 0; i < colourCount; i++) {
            final StateColor colour = divider.getColours().get(i);
            final int value = pressed ? colour.getPressed() : colour.getNormal();
            if (bitmap != null) {
                paint.setColorFilter(new PorterDuffColorFilter(value, PorterDuff.Mode.SRC_IN));
                // Copies are placed one bitmap length apart until the offset reaches the drawn
                // length. The last copy is drawn whole, so with a dash of 5 and a bitmap 4 long it
                // covers up to 8, limited only by the tile's edge.
                for (int offset = 0; offset < drawn; offset += horizontal ? bitmap.getWidth() : bitmap.getHeight()) {
                    canvas.drawBitmap(bitmap, horizontal ? offset : 0, horizontal ? 0 : offset, paint);
                }
                break;
            } else {
                paint.setColor(value);
                if (horizontal) {
                    // Line i sits at row i (column i when vertical) and runs from the start of the
                    // tile to the end of the drawn part.
                    canvas.drawRect(0, i, drawn, i + 1, paint);
                } else {
                    canvas.drawRect(i, 0, i + 1, drawn, paint);
                }
            }
        }
        return new BitmapDrawable(context.getResources(), tile);
    }
}
