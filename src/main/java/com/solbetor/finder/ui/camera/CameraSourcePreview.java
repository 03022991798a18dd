/*
 * start stores the source and overlay and sets startRequested, and the surface callback sets
 * surfaceAvailable. startIfReady runs the source only when both flags are true, so whichever comes
 * second triggers it. It then gives the overlay the preview size and clears it. onLayout stretches
 * the surface over the whole view.
 */
package com.solbetor.finder.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a full-size surface. The source starts once both a start
 * request and the surface are there.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;

    /**
     * Cleared once the source has started, so a later surfaceCreated does not start it again
     * without a new start call.
     */
    private boolean startRequested;

    private boolean surfaceAvailable;

    private CameraSource cameraSource;

    private GraphicOverlay overlay;

    public CameraSourcePreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A failed start here cannot be thrown out of the callback, so the source is
                    // stopped instead.
                    stop();
                }
            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
            }

            @Override
            public void surfaceDestroyed(final SurfaceHolder holder) {
                // Losing the surface does not stop the camera here; only stop or release do.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * @throws IOException when the camera cannot be started
     */
    public void start(final CameraSource cameraSource, final GraphicOverlay overlay) throws IOException {
        if (cameraSource == null) {
            // A null source first stops the previous one while it is still referenced.
            stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    /**
     * Stops the camera; start can run it again.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Releases the camera and its detector for good.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                // The overlay needs the camera's size to turn image coordinates into view
                // coordinates.
                overlay.setPreviewSize(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
                overlay.clear();
            }
            // Cleared only after a successful start; if start throws, the request stays pending.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is given the full size of this view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
