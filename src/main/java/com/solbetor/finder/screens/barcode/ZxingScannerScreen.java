/*
 * Fallback scanner that runs ZXing's capture activity through IntentIntegrator instead of keeping
 * a camera preview of its own. buildContent launches a capture, and onActivityResult submits the
 * scanned contents and format name through ProcessBarcodeTask. Each response is shown in a dismiss
 * dialog. Dismissing it posts a ScanEvent on the default EventBus, and onEvent turns that event
 * into either finishing the screen or starting another scan.
 */
package com.solbetor.finder.screens.barcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solbetor.finder.entities.queries.requests.ProcessScannedBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.events.app.scan.ScanEvent;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.queries.ProcessBarcodeTask;

import de.greenrobot.event.EventBus;
import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.ManualInputListener;

public class ZxingScannerScreen extends StandardActivity implements ManualInputListener {

	@Override
	protected void buildContent(Bundle savedInstanceState) {
		jim.h.common.android.lib.zxing.integrator.IntentIntegrator.initiateScan(this, new jim.h.common.android.lib.zxing.config.ZXingLibConfig());
		dismissDialog();
	}

	@Override
	protected void onViewsCreated(Bundle savedInstanceState) {
	}

	@Override
	protected String getScreenTitle() {
		return "Barcode Scanner";
	}

	@Override
	public void onManualInput(CaptureActivity activity) {
		// Manual entry requested from the capture activity opens a DialogFactory dialog that is
		// handed that capture activity.
		DialogFactory.createManualInputDialog(ZxingScannerScreen.this, activity).show();
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		jim.h.common.android.lib.zxing.integrator.IntentResult result = jim.h.common.android.lib.zxing.integrator.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		// Cancelling finishes the screen and submits nothing.
		if (resultCode == RESULT_CANCELED) {
			finish();
			return;
		}

		// Nothing is submitted when parsing yields no result; the screen then stays open without a
		// dialog.
		if (result != null) {
			submitBarcode(result.getContents(), result.getFormatName());
		}
	}

	private void submitBarcode(String barcodeSymbol, String format) {
		showDefaultDialog();
		showDefaultDialog();

		new ProcessBarcodeTask(this, this, buildBarcodeRequest(barcodeSymbol, format)).start();
	}

	private ProcessScannedBarcodeRequest buildBarcodeRequest(String barcodeSymbol, String format) {
		ProcessScannedBarcodeRequest barcodeRequest = new ProcessScannedBarcodeRequest(this);
		barcodeRequest.setScannedBarcodeType(format);
		barcodeRequest.setScannedBarcodeCode(barcodeSymbol);
		// A non-numeric stored game user id makes parseInt throw NumberFormatException here.
		barcodeRequest.setGameUserId(Integer.parseInt(CredentialStore.getGameUserId(this, "-1")));
		return barcodeRequest;
	}

	@Override
	public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> data) {
		super.onSuccess(requestCode, data);

		// Success shows the message and refreshes Games data; failure only shows the message.
		if (requestCode == ProcessBarcodeTask.requestCode) {
			showResultDialog(requestCode, data, false);
			refreshData(MenuItem2.Kind.Games);
		}
	}

	@Override
	public void onFailure(int requestCode, BaseResponse<? extends BasePayload> errorPayload) {
		super.onFailure(requestCode, errorPayload);
		// Every failure reaches this call, but showResultDialog filters by request code, so
		// failures of other requests show no dialog.
		showResultDialog(requestCode, errorPayload, true);
	}

	/**
	 * The third argument is false from onSuccess and true from onFailure, and goes unchanged into
	 * ScanEvent. So a successful submit finishes the screen on dismiss, and an error reopens the
	 * scanner.
	 */
	private void showResultDialog(int requestCode, BaseResponse<? extends BasePayload> data, final boolean retry) {
		if (requestCode == ProcessBarcodeTask.requestCode) {
			// If building the dialog throws, for example on a null response, the exception is
			// ignored and no ScanEvent follows, so the screen neither finishes nor scans again.
			try {
				DialogFactory.createDismissDialog(data.getMessage(), activity).setOnDismissListener(
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								EventBus.getDefault().post(new ScanEvent(retry));
							}
						});
			} catch (Exception ignored) {

			}
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEvent(ScanEvent event) {
		if (!event.isSuccess()) {
			finish();
		} else {
			// Same call as in buildContent, repeated after the result dialog is dismissed.
			jim.h.common.android.lib.zxing.integrator.IntentIntegrator.initiateScan(this, new jim.h.common.android.lib.zxing.config.ZXingLibConfig());
		}
	}
}
