/*
 * add, remove, clear and setPreviewSize change the graphics or the preview size under lock and
 * then post a redraw. onDraw recomputes the scale factors from the view's current size under the
 * same lock and draws each graphic. Graphics read those factors through scaleX and scaleY while
 * they draw.
 */
package com.solbetor.finder.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws graphics over the camera preview. Graphics give their positions in camera image
 * coordinates; scaleX and scaleY turn them into view coordinates once the preview size is known.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(final GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * A horizontal size or position in the camera image, in view pixels.
         */
        public float scaleX(final float horizontal) {
            // The factors are refreshed in onDraw, so they are current during draw; before the
            // first draw with a known preview size they are 1.
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * A vertical size or position in the camera image, in view pixels.
         */
        public float scaleY(final float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    private final Object lock = new Object();

    /**
     * A HashSet: adding the same graphic twice keeps one, and the drawing order is not defined.
     */
    private final Set<T> graphics = new HashSet<T>();

    private int previewWidth;

    private int previewHeight;

    private float widthScaleFactor = 1.0f;

    private float heightScaleFactor = 1.0f;

    public GraphicOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(final T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // postInvalidate sits outside the lock and may be called from any thread, such as a
        // detector worker.
        postInvalidate();
    }

    public void remove(final T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * The size of the camera images the graphics' coordinates refer to.
     */
    public void setPreviewSize(final int width, final int height) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A zero size keeps the previous factors, which avoids dividing by zero.
            if (previewWidth != 0 && previewHeight != 0) {
                // With a 640 x 480 preview in a 1280 x 960 view, both factors are 2, so
                // scaleX(100) gives 200.
                widthScaleFactor = (float) getWidth() / (float) previewWidth;
                heightScaleFactor = (float) getHeight() / (float) previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
