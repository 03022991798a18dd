package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for Mobile Vision's Frame (play-services-vision): one image given to a detector,
 * either a bitmap or camera image data whose first width x height bytes are the grey levels
 * (NV21 and the other YUV formats start that way).
 */
public class Frame {

    private Bitmap bitmap;
    private ByteBuffer data;
    private int width;
    private int height;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap image) {
            frame.bitmap = image;
            frame.width = image.getWidth();
            frame.height = image.getHeight();
            return this;
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // The format is ignored and the size unchecked; Mobile Vision throws
            // IllegalArgumentException for a format other than NV16, NV21 or YV12 or a buffer
            // smaller than the image.
            frame.data = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The grey level of each pixel, row by row; for a bitmap, worked out from its colours.
     */
    public ByteBuffer getGrayscaleImageData() {
        if (data != null) {
            return data;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        return ByteBuffer.wrap(grey);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
