/*
 * The getter returns the array itself, not a copy, so callers share it.
 */
package com.solbetor.finder.entities.queries.responses.payloads;

/**
 * A barcode image, as the bytes of a PNG.
 */
public class BarcodeImagePayload extends BasePayload {

    private byte[] imageBytes;

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
