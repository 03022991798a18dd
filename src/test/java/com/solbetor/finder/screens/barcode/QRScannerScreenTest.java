/*
 * Exercises QRScannerScreen with Robolectric's camera shadow. setUp starts the home screen, grants
 * the camera and registers one back-facing camera. Each test opens the scanner from the home's
 * intent and fires the preview surface's callbacks so the camera source starts. It then feeds a
 * synthetic preview frame drawn from a QR code. The controller field keeps the last scanner's
 * ActivityController so a test can drive its life cycle, and answer polls for the screen's message
 * dialog holding the server's reply.
 */
package com.solbetor.finder.screens.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.MickeyMart.finder.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.ui.camera.CameraSource;
import com.solbetor.finder.ui.camera.CameraSourcePreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The barcode scanner: a code the camera sees is sent to the server and its answer shown; a code
 * typed in goes the same way, an empty one is refused; opened for the rewards card, the scanner
 * hands the code back instead.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerScreenTest {

    private MainScreen home;
    /**
     * Set by open() and used by the leave-and-return test; it is null until open() has run.
     */
    private ActivityController<QRScannerScreen> controller;

    @Before
    public void setUp() throws Exception {
        home = StartTest.startHome();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 as back-facing, so the scanner's camera source has a camera to pick.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void scannedCodeIsSentAndTheServerAnswerShown() throws Exception {
        // The home's scan entry; the first time it explains the scanner before opening it
        home.getActionHandler().handleAction(19, null);
        StartTest.idle(200);
        // Dismissing the explanation lets the home screen go on and start the scanner, which
        // open() picks up.
        ShadowDialog.getLatestDialog().dismiss();
        QRScannerScreen scanner = open();

        show(scanner, "FINDER-WELCOME");
        assertEquals("Welcome! Your bonus points have been added.", answer(scanner));
    }

    @Test
    public void codeScannedAfterLeavingAndReturningIsSent() throws Exception {
        // Marking the explanation as seen skips it, so the home starts the scanner straight away.
        home.getAppPreferences().setScanRationaleSeen(true);
        home.getActionHandler().handleAction(19, null);
        QRScannerScreen scanner = open();

        // The user leaves the scanner and comes back to it
        controller.pause().stop().restart().start().resume();
        show(scanner, "FINDER-WELCOME");
        assertEquals("Welcome! Your bonus points have been added.", answer(scanner));
    }

    @Test
    public void typedCodeIsSentAndAnEmptyOneRefused() throws Exception {
        home.getAppPreferences().setScanRationaleSeen(true);
        home.getActionHandler().handleAction(19, null);
        QRScannerScreen scanner = open();

        type(scanner, "");
        // An empty code must not lead to a message dialog. One second of idling gives a request
        // time to be answered if one had been made.
        StartTest.idle(1000);
        assertNull(scanner.getMessageDialog());
        type(scanner, "FINDER-PUMP-7");
        assertEquals("Pump 7 is ready. Lift the nozzle to begin.", answer(scanner));
    }

    @Test
    public void scanForTheRewardsCardReturnsTheCode() throws Exception {
        // Here the rewards path is expected to start the scanner directly, as open() asserts, so
        // the scanner returns the code instead of sending it.
        home.getActionHandler().openRewardsScreen();
        QRScannerScreen scanner = open();

        show(scanner, "6001000000001");
        // Polls up to about 5 s for the scanner to finish with its result.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            StartTest.idle(50);
        }
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("6001000000001", shadowOf(scanner).getResultIntent().getStringExtra("BARCODE_DATA"));
    }

    private QRScannerScreen open() throws Exception {
        Intent intent = StartTest.waitForNextActivity(home, 5000);
        assertEquals(QRScannerScreen.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(QRScannerScreen.class, intent).setup();
        QRScannerScreen scanner = controller.get();
        // The preview's surface comes up and the camera starts
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) scanner.findViewById(R.id.preview)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    /** One camera frame (NV21) showing the code as a QR code. */
    private static void show(QRScannerScreen scanner, String code) throws Exception {
        // The private cameraSource is read by reflection, and its preview size fixes the frame
        // size, so the QR code is encoded at exactly width by height.
        CameraSource source = ReflectionHelpers.getField(scanner, "cameraSource");
        int width = source.getPreviewWidth();
        int height = source.getPreviewHeight();
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, width, height);
        // An NV21 frame is a full-size Y plane of width*height bytes followed by interleaved VU at
        // quarter resolution, width*height*3/2 in total; 640×480, for example, gives 307200 +
        // 153600 = 460800 bytes. Filling with 128 leaves the colour planes neutral, and only the
        // luma bytes are then written: 0 for dark modules and 255 for light ones.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // BitMatrix.get takes the column first, while the frame is stored row by row.
                frame[y * width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // invokePreviewCallback hands the frame to the preview callback the camera source
        // registered, as a real preview frame would arrive.
        Camera camera = ReflectionHelpers.getField(source, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static void type(QRScannerScreen scanner, String code) throws InterruptedException {
        // The manual menu item opens an input dialog, and 200 ms lets it show before the latest
        // dialog is read.
        shadowOf(scanner).clickMenuItem(R.id.menu_manual);
        StartTest.idle(200);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.getInputEditText();
        input.setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String answer(QRScannerScreen scanner) throws InterruptedException {
        // Polls up to about 5 s for the message dialog to appear.
        for (int i = 0; i < 100 && scanner.getMessageDialog() == null; i++) {
            StartTest.idle(50);
        }
        return scanner.getMessageDialog().getContentView().getText().toString();
    }
}
