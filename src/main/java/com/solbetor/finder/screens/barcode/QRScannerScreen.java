/*
 * Runs a camera barcode scanner on the Play Services vision detector and submits what it finds
 * through ProcessBarcodeTask. buildContent wires up the preview, the overlay and the detector, and
 * registers the screen in ActivityHolder so trackers can call onBarcodeDetected. onResume
 * registers the screen again and restarts the preview; onStop unregisters it and stops the
 * preview. A detection either goes back to a rewards caller as the activity result or is
 * submitted, and after a submit the preview stays stopped until something calls startPreview
 * again. Manual entry from the menu builds a Barcode by hand and takes the same path.
 */
package com.solbetor.finder.screens.barcode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.entities.queries.requests.ProcessScannedBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.events.app.scan.ScanEvent;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.queries.ProcessBarcodeTask;
import com.solbetor.finder.ui.camera.CameraSource;
import com.solbetor.finder.ui.camera.CameraSourcePreview;
import com.solbetor.finder.ui.camera.GraphicOverlay;
import com.solbetor.finder.util.BarcodeUtils;
import com.solbetor.finder.util.KeyboardUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.PhotoUtils;
import com.solbetor.finder.util.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class QRScannerScreen extends StandardActivity {

	private CameraSource cameraSource;
	private CameraSourcePreview cameraPreview;
	private GraphicOverlay<BarcodeGraphic> graphicOverlay;
	private Bundle callerExtras;

	@Override
	@SuppressLint("InflateParams")
	protected void buildContent(Bundle savedInstanceState) {
		View content = getLayoutInflater().inflate(R.layout.qrscreen, null);
		contentLayout.addView(content);

		cameraPreview = (CameraSourcePreview) this.findViewById(R.id.preview);
		graphicOverlay = (GraphicOverlay<BarcodeGraphic>) this.findViewById(R.id.graphicOverlay);

		// graphicOverlay must already be assigned here, because the tracker factory captures it
		// when the detector is set up.
		setupDetector();

		ActivityHolder.current = this;

		// Read once here; handleRewardsResult checks CALLER_ACTIVITY in these extras on every
		// detection.
		callerExtras = getIntent().getExtras();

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
	public String getStyleId() {
		return "Scanner";
	}

	@Override
	public void onSuccess(int requestCode, BaseResponse<? extends BasePayload> data) {
		super.onSuccess(requestCode, data);

		// Only the barcode submission shows a message and refreshes Games data; other request
		// codes are handled only by the superclass.
		if (requestCode == ProcessBarcodeTask.requestCode) {
			showResponseMessage(data, false);
			refreshData(MenuItem2.Kind.Games);
		}
	}

	@Override
	public void onFailure(int requestCode, BaseResponse<? extends BasePayload> errorPayload) {
		super.onFailure(requestCode, errorPayload);
		if (requestCode == ProcessBarcodeTask.requestCode) {
			showResponseMessage(errorPayload, true);
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.qrscanner_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_manual) {
			showManualInputDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the superclass teardown the preview is released for good, so it cannot be
		// restarted.
		releasePreview();
		ActivityHolder.current = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the preview while paused; onResume starts it again through startPreview.
		stopPreview();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopPreview();
		ActivityHolder.current = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again because onStop cleared it, so detections reach this screen once it is
		// visible again.
		ActivityHolder.current = this;
		// Any message dialog left from the previous submission is closed before scanning resumes.
		dismissMessageDialog();
		startPreview();
	}

	/**
	 * Returns true for any non-null barcode, whether it went to a rewards caller or was queued for
	 * submission, and false only for null. The submit and the preview stop run through
	 * runOnUiThread, so callers off the UI thread can use this method.
	 */
	@SuppressWarnings("ConstantConditions")
	public boolean onBarcodeDetected(Barcode barcode) {
		if (barcode != null) {
			final String barcodeSymbol = barcode.displayValue;
			// The lookup result may be null when BARCODE_FORMATS has no entry for barcode.format.
			final String format = PhotoUtils.BARCODE_FORMATS.get(barcode.format);

			// A rewards caller takes priority: the screen finishes with the value and nothing is
			// submitted.
			if (handleRewardsResult(barcode)) {
				return true;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					submitBarcode(barcodeSymbol, format);
					// Stopping the camera after a submit means no further detections arrive while
					// the request runs.
					stopPreview();
				}
			});
		} else {
			Logger.logDebug(getLocalClassName(), "barcode data is null");
		}
		
		return barcode != null;
	}

	private void setupDetector() {
		BarcodeDetector barcodeDetector =
				new BarcodeDetector.Builder(this)
				.build();
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay);
		// The MultiProcessor asks the factory for a new tracker for each barcode it follows, so
		// each barcode gets its own graphic.
		barcodeDetector.setProcessor(
				new MultiProcessor.Builder<>(barcodeFactory).build());

		// Fall back to the ZXing scanner when the Play Services detector is not available.
		if (!barcodeDetector.isOperational()) {
			startActivity(new Intent(this, ZxingScannerScreen.class));
			stopPreview();
			releasePreview();
			finish();
		} else {
			// cameraSource is built only on this branch. On the fallback path it stays null, and
			// startPreview then skips the camera.
			cameraSource = new CameraSource.Builder(this, barcodeDetector)
					.setRequestedPreviewSize(1600, 1024)
					.setRequestedFps(15.0f)
					.setFacing(0)
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
					.build();
		}
	}

	private void startPreview() {
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		final int RC_HANDLE_GMS = 9001;

		// When Play Services is unavailable, its error dialog is shown, but the method still goes
		// on to try the camera.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
			dlg.show();
		}

		if (cameraSource != null) {
			try {
				cameraPreview.start(cameraSource, graphicOverlay);
			} catch (Exception e) {
				Logger.logException(getLocalClassName(), e);
				// After a failed start the source is released and set to null, so later
				// startPreview calls skip the camera until buildContent runs again.
				cameraSource.release();
				cameraSource = null;
			}
		}
	}

	private void submitBarcode(String barcodeSymbol, String format) {
		showDefaultDialog();
		new ProcessBarcodeTask(this, this, buildBarcodeRequest(barcodeSymbol, format)).start();
	}

	private ProcessScannedBarcodeRequest buildBarcodeRequest(String barcodeSymbol, String format) {
		ProcessScannedBarcodeRequest barcodeRequest = new ProcessScannedBarcodeRequest(this);
		barcodeRequest.setScannedBarcodeType(format);
		barcodeRequest.setScannedBarcodeCode(barcodeSymbol);
		// The stored game user id is parsed as an int; a stored value that is not numeric makes
		// parseInt throw NumberFormatException.
		barcodeRequest.setGameUserId(Integer.parseInt(CredentialStore.getGameUserId(this, "-1")));
		return barcodeRequest;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEvent(ScanEvent event) {
		// A ScanEvent whose isSuccess is false closes the screen; any other restarts the preview
		// for another scan.
		if (!event.isSuccess()) {
			finish();
		} else {
			startPreview();
		}
	}

	/**
	 * Releases the preview for good. stop in stopPreview leaves it restartable.
	 */
	private void releasePreview() {
		if (cameraPreview != null) {
			cameraPreview.release();
		}
	}

	private void stopPreview() {
		if (cameraPreview != null) {
			cameraPreview.stop();
		}
	}

	// When opened from the rewards screen, the scanned value is returned to the caller instead of being submitted.
	@SuppressWarnings("ConstantConditions")
	private boolean handleRewardsResult(final Barcode barcode) {
		// With no extras, or a caller other than Rewards, it returns false and the barcode is
		// submitted normally.
		if (callerExtras != null) {
			String caller = callerExtras.getString("CALLER_ACTIVITY");
			if (caller != null && caller.equals("Rewards")) {
				Intent data = new Intent();
				// Format 1024 is passed through BarcodeUtils.toDisplayFormat before being
				// returned; any other format returns displayValue unchanged.
				if (barcode.format == 1024) {
					data.putExtra("BARCODE_DATA", (BarcodeUtils.toDisplayFormat(barcode.displayValue)));
				} else {
					data.putExtra("BARCODE_DATA", barcode.displayValue);
				}
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private void showManualInputDialog() {
		// The preview stays stopped while the dialog is open; the dismiss listener restarts it
		// whether the user confirms or cancels.
		stopPreview();
		new MaterialDialog.Builder(this)
				.title(getAppConfig().getManualInputTitle())
				.positiveText(getAppConfig().getManualInputPositive())
				.input("", "",
						new MaterialDialog.InputCallback() {
							// This callback does nothing; onPositive reads the text straight from
							// the dialog's input field.
							@Override
							public void onInput(MaterialDialog dialog, CharSequence input) {

							}
						})
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						if (dialog != null && dialog.getInputEditText() != null
								&& dialog.getInputEditText().getText() != null) {
							String input = dialog.getInputEditText().getText().toString();

							// Empty input is only recorded as a dialog event with the session id
							// and submits nothing.
							if (StringUtils.isEmpty(input)) {
								DialogUtils.trackDialogEvent(QRScannerScreen.this, "barcode_scanner|manual_input|empty_input",
										application.getConfig().getSessionId());
							} else {
								Barcode barcode = new Barcode();
								barcode.displayValue = input;
								// A typed code gets format 200, so handleRewardsResult returns it
								// unchanged (200 is not 1024), and the BARCODE_FORMATS lookup for
								// 200 decides the submitted type.
								barcode.format = 200;
								onBarcodeDetected(barcode);
							}
						}
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						KeyboardUtils.hideKeyboard(activity);

						startPreview();
					}
				})
				.show();
	}

	private void dismissMessageDialog() {
		MaterialDialog notice = getMessageDialog();
		if (notice != null && notice.isShowing()) {
			notice.dismiss();
		}
	}
}
