/*
 * Tests ZxingScannerScreen, which starts the zxing CaptureActivity for a result and sends the
 * returned code to the server. Each test builds the capture screen from the intent the scanner
 * started. It then hands that screen's result code and intent back through receiveResult, as the
 * system would deliver them. latestMessage polls for a showing MaterialDialog with text, which is
 * where both server answers and refusals appear.
 */
package com.solbetor.finder.screens.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jim.h.common.android.lib.zxing.CaptureActivity;

/**
 * The scanner the app falls back to without the barcode detector: the zxing capture screen's
 * scan, or a code typed in there, is sent to the server and its answer shown; an empty code is
 * refused; a cancelled scan closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ZxingScannerScreenTest {

    @Test
    public void scannedCodeIsSentAndTheServerAnswerShown() throws Exception {
        MainScreen home = StartTest.startHome();
        // The static scan result is set before anything is opened, so the capture screen built
        // below can finish with this code and format as soon as it is set up.
        com.google.zxing.client.android.CaptureActivity.setScanResult("FINDER-WELCOME", "QR_CODE");
        ZxingScannerScreen scanner = open(home);
        ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        // The capture screen's result is taken right after setup and passed on to the scanner, so
        // the answer can only appear if the scanner sent the code to the server.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();

        shadowOf(scanner).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("Welcome! Your bonus points have been added.", latestMessage());
    }

    @Test
    public void typedCodeIsSentAndAnEmptyOneRefused() throws Exception {
        MainScreen home = StartTest.startHome();
        ZxingScannerScreen scanner = open(home);
        ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        // Nothing scanned: the capture screen offers typing the code in
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();

        type("");
        // Two seconds give a refusal time to show, and the capture screen must still be open
        // afterwards.
        StartTest.idle(2000);
        assertFalse(capture.isFinishing());
        assertEquals("Please enter a code.", latestMessage());

        // Calling onManualInput with the capture screen brings up a fresh input dialog, which
        // type() then fills.
        scanner.onManualInput(capture);
        type("FINDER-PUMP-7");
        // The capture screen returns the typed code as its scan a moment later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(capture.isFinishing());
        shadowOf(scanner).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("Pump 7 is ready. Lift the nozzle to begin.", latestMessage());
    }

    @Test
    public void cancelledScanClosesTheScreenAndSendsNothing() throws Exception {
        MainScreen home = StartTest.startHome();
        ZxingScannerScreen scanner = open(home);
        ShadowActivity.IntentForResult scan = shadowOf(scanner).getNextStartedActivityForResult();
        // The dialog shown before the cancel is kept, so assertSame proves that no new dialog
        // appeared afterwards.
        Dialog before = ShadowDialog.getLatestDialog();

        // The user backs out of the capture screen: no request, so no answer dialog
        shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        StartTest.idle(2000);
        assertTrue(scanner.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /** Opened as the QR scanner opens it when the detector cannot work. */
    private static ZxingScannerScreen open(MainScreen home) {
        // Built directly with an explicit intent, without going through the home screen.
        return Robolectric.buildActivity(ZxingScannerScreen.class, new Intent(home, ZxingScannerScreen.class)).setup().get();
    }

    private static void type(String code) throws InterruptedException {
        // 200 ms lets the input dialog appear before the latest dialog is read.
        StartTest.idle(200);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String latestMessage() throws InterruptedException {
        // Idles before each check, and skips a dialog whose content is missing or empty or which
        // is not showing. After about 100 rounds of at least 50 ms it returns null, which then
        // fails the caller's assertEquals.
        for (int i = 0; i < 100; i++) {
            StartTest.idle(50);
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog) {
                TextView content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
                if (content != null && content.getText().length() > 0 && ShadowDialog.getLatestDialog().isShowing()) {
                    return content.getText().toString();
                }
            }
        }
        return null;
    }
}
