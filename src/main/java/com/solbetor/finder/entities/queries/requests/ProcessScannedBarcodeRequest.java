/*
 * Built on GamesRequest, so the scan travels with that class's fields; both barcode strings stay
 * null until set.
 */
package com.solbetor.finder.entities.queries.requests;

import android.content.Context;

/**
 * A barcode the user scanned: its format name and its content.
 */
public class ProcessScannedBarcodeRequest extends GamesRequest {

    /**
     * Type and code have separate setters, and nothing here checks that the two agree.
     */
    private String scannedBarcodeType;
    private String scannedBarcodeCode;

    public ProcessScannedBarcodeRequest(Context context) {
        super(context);
    }

    public void setScannedBarcodeType(String scannedBarcodeType) {
        this.scannedBarcodeType = scannedBarcodeType;
    }

    public void setScannedBarcodeCode(String scannedBarcodeCode) {
        this.scannedBarcodeCode = scannedBarcodeCode;
    }
}
