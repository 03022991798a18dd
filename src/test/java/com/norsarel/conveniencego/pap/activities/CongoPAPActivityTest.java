/*
 * Robolectric tests of the pay-at-pump flow, each running from a scanned or typed pump code to a
 * receipt or an early stop. The test keeps its own stack of activity controllers in screens and a
 * map of running services. next waits for an activity start and opens it through open, back
 * returns to the screen below, and step advances the main looper clock and then applies the
 * service starts and stops the app asked for. register runs before each test and leave tears down
 * whatever is still open.
 */
package com.norsarel.conveniencego.pap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.CongoConfig;
import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.data.PurchaseRecord;
import com.norsarel.conveniencego.demo.DemoService;
import com.norsarel.conveniencego.demo.ReceiptBuilder;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.ProfileManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;
import com.norsarel.conveniencego.profile.storage.dao.ProfileDatabase;
import com.norsarel.conveniencego.services.PollServer;
import com.norsarel.conveniencego.status.ConfigStatusResult;
import com.norsarel.conveniencego.util.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CongoMobileApiServer;
import standin.CongoSiteServer;

/**
 * Pay at pump from the pump code to the receipt, against the mobile API and site stand-ins (and
 * through DemoService for the demo store). The test plays the system's part: it opens each screen
 * the flow starts (pausing, stopping and destroying the one it leaves as Android would), and starts
 * and stops the services the flow asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class CongoPAPActivityTest {

    /**
     * The head of the deque is the screen in front: open pushes onto it, and back and leave pop
     * from it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Keyed by service class name, so each service has at most one controller. step adds and
     * removes entries as the app starts and stops services.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Tests read flow state from this: fueling, sale items, the car wash string, demo mode and
     * error messages.
     */
    private AppController app;

    @Before
    public void register() throws Exception {
        CongoMobileApiServer.start();
        CongoSiteServer.start();
        // The SDK's process-wide holders outlive a test's application.
        for (Class<?> holder : new Class<?>[] {AppController.class, ProfileDatabase.class, ProfileManager.class,
                RewardCardManager.class, CardManager.class, DeviceInfo.class, ReceiptBuilder.class, ImageCache.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and the test errors before it runs.
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        final AtomicBoolean registered = new AtomicBoolean();
        // A branded app scans only its own company's codes: its app id is the company code.
        Congo.register(new CongoConfig.CongoConfigBuilder(RuntimeEnvironment.getApplication(), "SOLBETOR", "SOLBETOR")
                        .setBackgroundImage(R.drawable.ncr_background).setHeaderImage(R.drawable.ncr_header_overlay)
                        .setPumpConfirmationImage(R.drawable.ncr_pump_confirmation_screen_overlay).build(),
                new Congo.RegistrationListener() {
                    public void onFailure(ConfigStatusResult status) {
                    }

                    public void onSuccess(ConfigStatusResult status) {
                        registered.set(true);
                    }
                });
        // Fails with "timed out" if onSuccess has not run within five seconds of real time.
        waitFor(registered::get, 5000);
        // Read only after registration, because the earlier instance was nulled above.
        app = AppController.getInstance();
    }

    @After
    public void leave() throws Exception {
        // Requests still on their way answer while the application is alive.
        step(500);
        // Screens are popped from the top, so they close in the reverse of the order they opened.
        // Any already destroyed are skipped.
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> screen = screens.pop();
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Services still running are destroyed last, after all the screens.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    @Test
    public void scannedPumpCodeRunsToTheReceiptShowingTheRollbackDiscount() throws Exception {
        // The pump confirmation shows the site name and the pump for code SB0016.
        VerifyPump verify = scanToVerifyPump("SB0016");
        assertEquals("Solbetor Main Street", text(verify, R.id.loc_name));
        assertEquals("Pump 1", text(verify, R.id.verifypump_pumpText));
        WaitViewStart start = confirm(verify);
        // Waits up to 15 seconds for the start screen's title to change to the safety text.
        waitForText(start, R.id.title, R.string.congo_safety_first_title);

        // No input is needed from here: WaitViewFinish and then the discount screen start, each
        // within 15 seconds.
        next(WaitViewFinish.class, 15000);
        RollbackDiscountActivity rollback = next(RollbackDiscountActivity.class, 15000);
        // Two and a half seconds of looper time let the discount screen fill its name and amount
        // views before they are read.
        step(2500);
        assertTrue(text(rollback, R.id.discount_names_textView).contains("Rewards discount"));
        assertEquals("$0.10", text(rollback, R.id.discount_amount_textView).trim());
        rollback.findViewById(R.id.continue_receipt_button).performClick();

        ReceiptView receipt = next(ReceiptView.class, 5000);
        String receiptText = text(receipt, R.id.receiptText);
        assertTrue(receiptText, receiptText.contains("Solbetor Main Street"));
        assertTrue(receiptText, receiptText.contains("TOTAL $20.00"));
        // The receipt is also saved under the cache directory: exactly one purchase record, whose
        // text equals the receipt shown.
        List<PurchaseRecord> purchases = new PurchaseRecord().loadFromCache(receipt.getCacheDir().getAbsolutePath(), true);
        assertEquals(1, purchases.size());
        assertEquals(receiptText, purchases.get(0).getReceiptText());
        // No e-mail in the profile: the receipt view asks for one, then the site sends it.
        receipt.findViewById(R.id.emailReceipt).performClick();
        // The latest dialog is the e-mail prompt that the click opened.
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.emailEntry)).setText("driver@example.com");
        email.findViewById(R.id.okButton).performClick();
        // One second lets the send finish. The prompt then closes, and an alert titled with the
        // emailed text becomes the latest dialog.
        step(1000);
        assertFalse(email.isShowing());
        assertEquals(receipt.getString(R.string.congo_receipt_emailed),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        receipt.findViewById(R.id.doneButton).performClick();

        // Done starts CongoPAPActivity again. Another 50 ms let it finish with result code 1.
        CongoPAPActivity done = next(CongoPAPActivity.class, 5000);
        step(50);
        assertTrue(done.isFinishing());
        assertEquals(1, shadowOf(done).getResultCode());
        // PollServer has stopped by now, and step destroyed it and removed its entry.
        assertFalse(services.containsKey(PollServer.class.getName()));
    }

    @Test
    public void itemSoldAndRemovedWhileFuelingReachesTheReceiptAsLeft() throws Exception {
        // Pressing the start screen's button opens the item menu.
        WaitViewStart start = confirm(scanToVerifyPump("SB0027"));
        waitForText(start, R.id.title, R.string.congo_safety_first_title);
        start.findViewById(R.id.button).performClick();

        Menu menu = next(Menu.class, 5000);
        ((ListView) menu.findViewById(R.id.ListView_Menu)).performItemClick(null, 1, 1);
        TransactionDetails details = next(TransactionDetails.class, 5000);
        // The site gives the car wash its wash code.
        waitFor(() -> app.getCarwash() != null && app.getCarwash().matches("Deluxe car wash.* \\d{6}"), 5000);
        // Continue starts a new Menu screen.
        details.findViewById(R.id.continueButton).performClick();
        menu = next(Menu.class, 5000);
        ListView items = menu.findViewById(R.id.ListView_Menu);
        // After two more clicks on item 0 and a second of looper time, the sale holds two items.
        items.performItemClick(null, 0, 0);
        items.performItemClick(null, 0, 0);
        details = next(TransactionDetails.class, 5000);
        step(1000);
        assertEquals(2, app.getSaleItemCount());

        // removeLast drops the newest item, which leaves the car wash as the last one.
        details.findViewById(R.id.removeLast).performClick();
        waitFor(() -> app.getSaleItemCount() == 1, 5000);
        assertEquals("Deluxe car wash", app.getLastSaleItem().getString("name"));

        // Waits up to 15 seconds for fueling to stop before the sale is finished.
        waitFor(() -> !app.isFueling(), 15000);
        step(500);
        details.findViewById(R.id.finishButton).performClick();
        next(WaitViewFinish.class, 5000);
        // Here the discount screen may take up to 20 seconds to start.
        next(RollbackDiscountActivity.class, 20000).findViewById(R.id.continue_receipt_button).performClick();
        ReceiptView receipt = next(ReceiptView.class, 5000);
        String receiptText = text(receipt, R.id.receiptText);
        // The receipt lists the car wash at its price and has no Coffee line. The car wash view
        // shows the same coded string the app holds.
        assertTrue(receiptText, receiptText.contains("Deluxe car wash $9.99"));
        assertFalse(receiptText, receiptText.contains("Coffee"));
        assertEquals(app.getCarwash(), text(receipt, R.id.carwashText));
    }

    @Test
    public void adsOpenAfterIdleWhileFuelingAndCloseBackToTheItems() throws Exception {
        WaitViewStart start = confirm(scanToVerifyPump("SB0038"));
        waitForText(start, R.id.title, R.string.congo_safety_first_title);
        start.findViewById(R.id.button).performClick();
        // No at the menu skips buying items and goes on to the details screen.
        next(Menu.class, 5000).findViewById(R.id.noButton).performClick();
        next(TransactionDetails.class, 5000);

        // The company's ads open after thirty seconds without a touch.
        Advertisements ads = next(Advertisements.class, 5000, 5000);
        // Each round of the previous wait advanced the looper clock by five seconds, so the thirty
        // idle seconds passed in about six rounds, well inside the five-second real-time limit.
        step(50);
        assertTrue(app.isFueling());
        // A non-null drawable shows that the ad image was loaded and set.
        assertNotNull(((ImageView) ads.findViewById(R.id.advertisementView)).getDrawable());
        // Closing starts TransactionDetails anew and leaves the app's ads-closed flag set.
        ads.findViewById(R.id.congo_close_ads_btn).performClick();
        next(TransactionDetails.class, 5000);
        assertTrue(app.isAdsClosed());
    }

    @Test
    public void yesNoQuestionIsAnsweredBeforeTheAuthorization() throws Exception {
        WaitViewStart start = confirm(scanToVerifyPump("SB005A"));
        // The yes/no question starts within 15 seconds of confirming, before the safety title
        // shows.
        AskYesNo ask = next(AskYesNo.class, 15000);
        assertEquals("Apply your Solbetor Rewards to this purchase?", text(ask, R.id.ayn_question));
        ask.findViewById(R.id.yesButton).performClick();
        // Answering makes AskYesNo finish by itself, so back destroys it and WaitViewStart returns
        // to the front, where the title wait goes on.
        back();

        waitForText(start, R.id.title, R.string.congo_safety_first_title);
    }

    @Test
    public void numericQuestionIsAnsweredBeforeTheAuthorization() throws Exception {
        WaitViewStart start = confirm(scanToVerifyPump("SB0049"));
        AskNumeric ask = next(AskNumeric.class, 15000);
        assertEquals("Enter the billing ZIP code of your card", text(ask, R.id.an_question));
        View submit = ask.findViewById(R.id.an_submit);
        ((EditText) ask.findViewById(R.id.an_edittext)).setText("6270");
        // Four digits leave submit disabled; the five digits of 62704 enable it.
        assertFalse(submit.isEnabled());
        ((EditText) ask.findViewById(R.id.an_edittext)).setText("62704");
        // Submitting makes AskNumeric finish, and back returns to the start screen as in the
        // yes/no test.
        submit.performClick();
        back();

        waitForText(start, R.id.title, R.string.congo_safety_first_title);
    }

    @Test
    public void demoStoreRunsItsTransactionThroughDemoService() throws Exception {
        // DM0012 puts the app in demo mode. By VerifyPump it has started DemoService and not
        // PollServer.
        VerifyPump verify = scanToVerifyPump("DM0012");
        assertTrue(app.isDemoMode());
        assertEquals("Pump 1", text(verify, R.id.verifypump_pumpText));
        assertTrue(services.containsKey(DemoService.class.getName()));
        assertFalse(services.containsKey(PollServer.class.getName()));
        WaitViewStart start = confirm(verify);
        waitForText(start, R.id.title, R.string.congo_safety_first_title);

        // DemoService fuels fifty cents a second: 40 seconds for the $20 preset.
        next(WaitViewFinish.class, 60000, 1000);
        // The previous wait advanced the clock one second per round, so about 40 rounds covered
        // the fueling, inside its 60 seconds of real time.
        next(RollbackDiscountActivity.class, 5000).findViewById(R.id.continue_receipt_button).performClick();
        String receiptText = text(next(ReceiptView.class, 5000), R.id.receiptText);
        assertTrue(receiptText, receiptText.contains("Solbetor Demo Site"));
        assertTrue(receiptText, receiptText.contains("FUEL TOTAL"));
        // PollServer was never started during the demo run.
        assertFalse(services.containsKey(PollServer.class.getName()));
    }

    @Test
    public void manualCodeIsRefusedWhenItsCheckCharacterIsWrong() throws Exception {
        // SB0017 is refused at once: the SiteNotFound message shows and no screen is started.
        CongoPAPActivity pap = typeCode("SB0017");
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getErrorMessages().getMessage(ErrorCode.SiteNotFound),
                shadowOf((AlertDialog) error).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error lets CongoPAPActivity finish with result code 2 after 50 ms of
        // looper time.
        step(50);
        assertTrue(pap.isFinishing());
        assertEquals(2, shadowOf(pap).getResultCode());

        // The same code with its right check character goes on to the store lookup.
        typeCode("SB0016");
        // The second typeCode opened a new CongoPAPActivity, and open destroyed the finishing
        // first one and took it off screens. The accepted code then leads through WaitViewScan to
        // VerifyPump.
        next(WaitViewScan.class, 10000);
        next(VerifyPump.class, 15000);
    }

    // ---- the flow ----

    /** Scans the tag through the capture stand-in and follows the flow to the pump confirmation. */
    private VerifyPump scanToVerifyPump(String tag) throws Exception {
        // open pushes the PAP screen, and 50 ms of looper time let it start the scanner.
        CongoPAPActivity pap = open(Congo.Feature.PAP.createIntent());
        step(50);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The capture activity returns this preset text as its result, so it has to be set before
        // the capture screen is built.
        CaptureActivity.setScanResult(app.getTagUrl() + "?tagID=" + tag + "&Company=SOLBETOR", "QR_CODE");
        // Built only to produce its result; it is never put on screens.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Hands the capture screen's result code and data to the PAP screen as its activity
        // result.
        shadowOf(pap).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        next(WaitViewScan.class, 10000);
        return next(VerifyPump.class, 15000);
    }

    /** Starts pay at pump, presses the scanner's "can't scan" button and types the code. */
    private CongoPAPActivity typeCode(String code) throws Exception {
        CongoPAPActivity pap = open(Congo.Feature.PAP.createIntent());
        // Read without a step, so the PAP screen must start the scanner during setup.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Result code 98 with no data makes the PAP screen show the manual-entry dialog that the
        // next line reads as the latest dialog.
        shadowOf(pap).receiveResult(scan, 98, null);
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) manual.findViewById(R.id.pumpEditText)).setText(code);
        manual.findViewById(R.id.manualCodeInputOkButton).performClick();
        // The OK click must close the entry dialog.
        assertFalse(manual.isShowing());
        return pap;
    }

    /** Pays by swiping at the pump and confirms. */
    private WaitViewStart confirm(VerifyPump verify) throws Exception {
        verify.findViewById(R.id.selection_verifypump_payment).performClick();
        // The payment choices come up in a dialog, and the first entry is picked with its own item
        // id.
        ListView payments = ShadowDialog.getLatestDialog().findViewById(R.id.paymentCardList);
        payments.performItemClick(null, 0, payments.getItemIdAtPosition(0));
        // After the pick, the payment view shows the swipe-at-pump text.
        assertEquals(verify.getString(R.string.congo_swipe_card_at_pump), text(verify, R.id.selection_verifypump_payment));
        // The preset stays at the first amount shown, $20.
        verify.findViewById(R.id.confirm_button).performClick();
        // WaitViewStart must start within 5 seconds of the confirm click.
        return next(WaitViewStart.class, 5000);
    }

    // ---- playing the system ----

    private <T extends Activity> T open(Intent intent) throws Exception {
        // The order follows Android's: the old screen pauses, setup creates, starts and resumes
        // the new one, and only then does the old one stop.
        ActivityController<? extends Activity> previous = screens.peek();
        if (previous != null) {
            previous.pause();
        }
        // The class comes from the intent's component. The caller's T must match it, since the
        // cast is unchecked.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
            // A screen that finished by itself is destroyed and dropped, so it stays off screens.
            // An unfinished one stays below the new screen, stopped.
            if (previous.get().isFinishing()) {
                previous.destroy();
                screens.remove(previous);
            }
        }
        screens.push(screen);
        return screen.get();
    }

    /** The screen on top has finished by itself: the one below comes back. */
    private void back() {
        ActivityController<? extends Activity> top = screens.pop();
        // Only a screen that finished on its own may be taken off.
        assertTrue(top.get().isFinishing());
        top.pause().stop().destroy();
        // The screen below goes through restart and resume. There must be one, or peek returns
        // null and this throws.
        screens.peek().restart().resume();
    }

    private <T extends Activity> T next(Class<T> type, long timeoutMillis) throws Exception {
        // Defaults to 50 ms of looper time per round.
        return next(type, timeoutMillis, 50);
    }

    /**
     * Runs the flow until it starts another screen, which must be of the given type, and opens it.
     * Each round lets the clock of the main looper run on by clockMillis.
     */
    private <T extends Activity> T next(Class<T> type, long timeoutMillis, long clockMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent intent;
        // Each round takes the next started intent. When there is none yet, one step advances the
        // clock and updates services before the next try.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
            // Fails, naming the expected screen, once the real-time limit has passed.
            assertTrue("no " + type.getSimpleName() + " was started", System.currentTimeMillis() < end);
            step(clockMillis);
        }
        // An unexpected screen fails the test here instead of being opened.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A screen started from a worker thread may still be followed by that thread's broadcast.
        Thread.sleep(100);
        return open(intent);
    }

    private void waitForText(Activity activity, int viewId, int stringId) throws Exception {
        waitFor(() -> activity.getString(stringId).equals(text(activity, viewId)), 15000);
    }

    private void waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the first step, so one that is already true returns at
        // once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step(50);
        }
    }

    /** Lets the main looper run for the given time and starts and stops the services asked for. */
    private void step(long clockMillis) throws InterruptedException {
        // Advances the paused main looper's clock by clockMillis and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
        Intent intent;
        // Stops are handled before starts, so a service stopped and started again in the same
        // round ends up with a new controller.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Any started service other than PollServer is built as DemoService.
                service = name.equals(PollServer.class.getName())
                        ? Robolectric.buildService(PollServer.class, intent) : Robolectric.buildService(DemoService.class, intent);
                services.put(name, service.create());
            }
            // Every start request, including a repeat for a running service, is delivered as
            // onStartCommand with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
        // Services that called stopSelf are destroyed and removed from the map.
        services.values().removeIf(service -> {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                return true;
            }
            return false;
        });
        // 50 real milliseconds let worker threads run before the next round.
        Thread.sleep(50);
    }

    private static String text(Activity activity, int viewId) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }
}
