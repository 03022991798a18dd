/*
 * The Builder writes straight into a CameraSource made with the private constructor. start opens
 * the first camera with the wanted facing, and openCamera applies the nearest supported size,
 * frame rate and focus mode through configure. It then records the preview size and installs a
 * preview callback that passes each frame to deliver. deliver queues the frame on a single-thread
 * executor guarded by the busy flag. stop tears the camera and executor down under cameraLock.
 * release also frees the detector under detectorLock, the same lock that wraps receiveFrame, so
 * the detector is never released while it is handling a frame.
 */
package com.solbetor.finder.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera preview and hands its frames to a detector, one at a time on a worker thread.
 * A frame that arrives while the detector is still busy is dropped.
 */
public class CameraSource {

    /**
     * Sets up a CameraSource. Unset values keep the camera's defaults.
     */
    public static class Builder {

        /**
         * build returns this same instance, so setter calls made after build still change the
         * source.
         */
        private final CameraSource source = new CameraSource();

        public Builder(final Context context, final Detector<?> detector) {
            source.detector = detector;
        }

        /**
         * A width of 0 or below leaves the camera's default preview size, because configure only
         * picks a size when requestedWidth is positive.
         */
        public Builder setRequestedPreviewSize(final int width, final int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        /**
         * configure multiplies this by 1000 to compare it with the camera's frame rate ranges; 0
         * keeps the default range.
         */
        public Builder setRequestedFps(final float fps) {
            source.requestedFps = fps;
            return this;
        }

        /**
         * 0 is the back camera, 1 the front one, as in Camera.CameraInfo.
         */
        public Builder setFacing(final int facing) {
            source.facing = facing;
            return this;
        }

        /**
         * One of the Camera.Parameters FOCUS_MODE values; ignored when the camera lacks it.
         */
        public Builder setFocusMode(final String focusMode) {
            source.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /**
     * Guards camera and executor while start and stop change them.
     */
    private final Object cameraLock = new Object();

    /**
     * Set from the moment a frame is accepted until the detector returns, so at most one frame
     * waits in the executor or runs at a time.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Held both around receiveFrame and around detector.release.
     */
    private final Object detectorLock = new Object();

    private ExecutorService executor;

    private Detector<?> detector;

    private Camera camera;

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    private int requestedWidth;

    private int requestedHeight;

    private float requestedFps;

    private String focusMode;

    /**
     * Taken from the camera's parameters after configure ran; 0 until the first start.
     */
    private int previewWidth;

    private int previewHeight;

    private CameraSource() {
    }

    /**
     * Opens the camera and starts the preview on the holder's surface.
     *
     * @throws IOException when the camera cannot be opened or cannot show the preview
     */
    public CameraSource start(final SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open keeps it as it is and ignores the new
            // holder.
            if (camera != null) {
                return this;
            }
            camera = openCamera();
            final Camera.Parameters parameters = camera.getParameters();
            // Read after openCamera has already applied configure, so this is the size actually
            // chosen, not the requested one.
            final Camera.Size size = parameters.getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            // A fresh executor on every start, because stop shuts the previous one down.
            executor = Executors.newSingleThreadExecutor();
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(final byte[] data, final Camera previewCamera) {
                    deliver(data);
                }
            });
            camera.startPreview();
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                // Clearing the callback before release keeps frames from reaching deliver for a
                // released camera.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            if (executor != null) {
                // shutdown still lets a queued frame task run, but that task sees isShutdown and
                // skips the detector.
                executor.shutdown();
                executor = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        synchronized (detectorLock) {
            // Waits for any receiveFrame that is running to finish, since both hold detectorLock.
            detector.release();
        }
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera openCamera() throws IOException {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first camera whose facing matches is tried; later cameras with the same facing
        // are never opened.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                final Camera opened;
                try {
                    opened = Camera.open(id);
                } catch (RuntimeException e) {
                    throw new IOException("Cannot open camera " + id, e);
                }
                if (opened == null) {
                    // A null camera falls through to the "No camera facing" exception.
                    break;
                }
                configure(opened);
                return opened;
            }
        }
        throw new IOException("No camera facing " + facing);
    }

    /**
     * Picks the supported preview size and frame rate range closest to the requested ones.
     */
    private void configure(final Camera opened) {
        final Camera.Parameters parameters = opened.getParameters();

        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (requestedWidth > 0 && sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                // Distance is the sum of width and height differences. For a 1280 x 720 request,
                // 1280 x 960 scores 240 and 1024 x 768 scores 304, so 1280 x 960 wins. On a tie
                // the earlier size stays.
                if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                        < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }

        final List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (requestedFps > 0 && ranges != null && !ranges.isEmpty()) {
            // Ranges are in thousandths of a frame per second: 30 fps becomes 30000. Against it,
            // [15000, 30000] scores 15000 and [30000, 30000] scores 0, so the fixed 30 fps range
            // is chosen.
            final int wanted = (int) (requestedFps * 1000.0f);
            int[] best = ranges.get(0);
            for (int[] range : ranges) {
                if (Math.abs(range[0] - wanted) + Math.abs(range[1] - wanted) < Math.abs(best[0] - wanted) + Math.abs(best[1] - wanted)) {
                    best = range;
                }
            }
            parameters.setPreviewFpsRange(best[0], best[1]);
        }

        // A mode the camera does not list is skipped silently, and the camera keeps its current
        // mode.
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }

        // NV21 matches the format deliver declares when it wraps the bytes in a Frame.
        parameters.setPreviewFormat(ImageFormat.NV21);
        opened.setParameters(parameters);
    }

    private void deliver(final byte[] data) {
        // A local copy of executor, so a stop that clears the field concurrently does not affect
        // this frame.
        final ExecutorService worker = executor;
        // compareAndSet claims the busy flag atomically. A frame that arrives while it is held, or
        // after stop, is dropped.
        if (data == null || worker == null || !busy.compareAndSet(false, true)) {
            return;
        }
        // The dimensions are captured when the frame is accepted and travel with it to the worker.
        final int width = previewWidth;
        final int height = previewHeight;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (detectorLock) {
                        // A frame queued just before stop is not handed to the detector.
                        if (!worker.isShutdown()) {
                            detector.receiveFrame(new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                    .build());
                        }
                    }
                } finally {
                    // In finally so that an exception from receiveFrame still frees the flag;
                    // otherwise every later frame would be dropped.
                    busy.set(false);
                }
            }
        });
    }
}
