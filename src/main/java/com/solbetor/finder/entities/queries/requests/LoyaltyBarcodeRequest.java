/*
 * Sends a loyalty number together with the pixel size of its barcode image.
 */
package com.solbetor.finder.entities.queries.requests;

/**
 * Asks for the barcode image of a loyalty number.
 */
public class LoyaltyBarcodeRequest extends BaseRequest {

    /**
     * Width and height are set together, only through setDimensions; both stay 0 until it is
     * called.
     */
    private int width;
    private int height;
    private String loyaltyNumber;

    public void setLoyaltyNumber(String loyaltyNumber) {
        this.loyaltyNumber = loyaltyNumber;
    }

    /**
     * The barcode is drawn width by height pixels.
     */
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
