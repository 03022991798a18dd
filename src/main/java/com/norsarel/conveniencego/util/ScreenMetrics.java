/*
 * Reads the screen's pixel width and height from the context's resources and returns them as an
 * immutable Dimensions pair, built anew on every call.
 */
package com.norsarel.conveniencego.util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

    /**
     * Screen size in pixels.
     */
    public static class Dimensions {
        private final int width;
        private final int height;

        /**
         * Package-private, so only code in this package, such as getDimensions, creates a
         * Dimensions.
         */
        Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private ScreenMetrics() {
    }

    public static Dimensions getDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Dimensions(metrics.widthPixels, metrics.heightPixels);
    }
}
