package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Mobile Vision's BarcodeDetector (play-services-vision). It decodes the frames it
 * is given with zxing core, at most one barcode per frame, and finds nothing in a frame without
 * one. A value keeps the same id in every frame it is found in, so its tracker follows it.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The context is ignored and there is no setBarcodeFormats, so every format zxing reads is
         * tried; Mobile Vision's Builder can limit the formats.
         */
        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<String, Integer> ids = new HashMap<String, Integer>();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        int width = frame.getWidth();
        int height = frame.getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] grey = new byte[buffer.remaining()];
        buffer.duplicate().get(grey);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false))));
        } catch (NotFoundException e) {
            return found;
        } finally {
            reader.reset();
        }
        Barcode barcode = new Barcode();
        barcode.format = toFormat(result.getBarcodeFormat());
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        // zxing gives finder or end points (two for 1D codes, three or four for QR), not the four
        // corners Mobile Vision gives, so getBoundingBox spans less of the code.
        ResultPoint[] points = result.getResultPoints();
        barcode.cornerPoints = new Point[points == null ? 0 : points.length];
        for (int i = 0; i < barcode.cornerPoints.length; i++) {
            barcode.cornerPoints[i] = new Point((int) points[i].getX(), (int) points[i].getY());
        }
        Integer id = ids.get(barcode.rawValue);
        if (id == null) {
            id = ids.size();
            ids.put(barcode.rawValue, id);
        }
        found.put(id, barcode);
        return found;
    }

    private static int toFormat(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.CODE_128;
            case CODE_39: return Barcode.CODE_39;
            case CODE_93: return Barcode.CODE_93;
            case CODABAR: return Barcode.CODABAR;
            case DATA_MATRIX: return Barcode.DATA_MATRIX;
            case EAN_13: return Barcode.EAN_13;
            case EAN_8: return Barcode.EAN_8;
            case ITF: return Barcode.ITF;
            case QR_CODE: return Barcode.QR_CODE;
            case UPC_A: return Barcode.UPC_A;
            case UPC_E: return Barcode.UPC_E;
            case PDF_417: return Barcode.PDF417;
            case AZTEC: return Barcode.AZTEC;
            default: return 0;
        }
    }
}
