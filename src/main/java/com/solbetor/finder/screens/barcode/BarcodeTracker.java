/*
 * Follows one barcode across frames on behalf of the detector's multiprocessor. The first sighting
 * goes to the registered scanner screen, and each update adds and refreshes the outline on the
 * overlay. Losing the barcode or finishing with it removes the outline.
 */
package com.solbetor.finder.screens.barcode;

import com.solbetor.finder.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTracker extends Tracker<Barcode> {
	private GraphicOverlay<BarcodeGraphic> overlay;
	private BarcodeGraphic graphic;

	BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
		this.overlay = overlay;
		this.graphic = graphic;
	}

	// Each newly detected barcode is handed to the scanner screen that is currently active.
	@Override
	public void onNewItem(int id, Barcode item) {
		graphic.setId(id);
		QRScannerScreen activity = (QRScannerScreen) ActivityHolder.current;
		if (activity != null && overlay != null) {
			activity.onBarcodeDetected(item);
		}
	}

	@Override
	public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
		// The graphic is added again on every update because onMissing may have removed it while
		// the barcode was out of view.
		overlay.add(graphic);
		graphic.updateBarcode(item);
	}

	@Override
	public void onMissing(Detector.Detections<Barcode> detectionResults) {
		overlay.remove(graphic);
	}

	@Override
	public void onDone() {
		overlay.remove(graphic);
	}
}
