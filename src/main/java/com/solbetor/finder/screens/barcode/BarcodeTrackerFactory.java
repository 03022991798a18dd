/*
 * Builds a new tracker for each barcode the multiprocessor starts following, and gives it its own
 * outline graphic on the shared overlay.
 */
package com.solbetor.finder.screens.barcode;

import com.solbetor.finder.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

	private GraphicOverlay<BarcodeGraphic> overlay;

	BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> ol) {
		overlay = ol;
	}

	@Override
	public Tracker<Barcode> create(Barcode barcode) {
		// Each new graphic also moves BarcodeGraphic's shared color index forward.
		BarcodeGraphic graphic = new BarcodeGraphic(overlay);
		return new BarcodeTracker(overlay, graphic);
	}
}
