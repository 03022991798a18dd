package com.solbetor.finder.screens.barcode;

import android.app.Activity;

// Scanner screen that currently receives detected barcodes.
public class ActivityHolder {
	/**
	 * Set in QRScannerScreen.buildContent and cleared in its onStop and onDestroy. While it is null,
	 * detections are dropped.
	 */
	public static Activity current = null;
}
