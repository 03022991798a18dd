/*
 * Follows start-up when it cannot reach the home screen, and when it need not. With
 * FinderApiServer stopped, or swapped for a server whose Init answer is incomplete, InitScreen
 * must show an error MaterialDialog, found by waitForDialog from its exact content text. Its
 * positive button leads to LimitedFunctionalityScreen, whose Try again starts InitScreen once
 * more. The first-start test skips startHome, so no config is cached and the wording and buttons
 * come from the app's own strings. Every test that stops or replaces the server starts it again in
 * finally, so the next test finds it running.
 */
package com.solbetor.finder.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.screens.InitScreen;
import com.solbetor.finder.screens.LimitedFunctionalityScreen;
import com.solbetor.finder.screens.StartTest;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.FinderApiServer;

/**
 * The two ways start-up ends besides the home screen: with the finder API down or its init answer
 * unusable, the error question (worded from the cached config, or on a first start by the app's
 * own texts) goes on to the limited-functionality screen, whose try again starts the app anew;
 * launched while the home screen runs, it only refreshes init and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupCoordinatorTest {

    @Test
    public void aStartWithTheServerDownEndsOnTheLimitedFunctionalityScreen() throws Exception {
        // A completed start caches the config the dialog's wording comes from. The home screen is
        // then finished so the launch below is a fresh start.
        StartTest.startHome().finish();
        FinderApiServer.stop();
        try {
            InitScreen init = StartTest.launchInit();
            MaterialDialog question = waitForDialog("The app could not start. Check your connection.");
            // The positive button goes on to limited functionality instead of retrying.
            question.getActionButton(DialogAction.POSITIVE).performClick();

            Intent next = StartTest.waitForNextActivity(init, 5000);
            assertEquals(LimitedFunctionalityScreen.class.getName(), next.getComponent().getClassName());
            // InitScreen must already be finishing once it has handed over.
            assertTrue(init.isFinishing());
            LimitedFunctionalityScreen limited = Robolectric.buildActivity(LimitedFunctionalityScreen.class, next).setup().get();
            View tryAgain = withText(limited.getWindow().getDecorView(), "Try again");
            assertNotNull(tryAgain);
            tryAgain.performClick();
            // Try again starts InitScreen anew instead of retrying in place.
            assertEquals(InitScreen.class.getName(), shadowOf(limited).getNextStartedActivity().getComponent().getClassName());
        } finally {
            FinderApiServer.start();
        }
    }

    @Test
    public void aFirstStartWithTheServerDownShowsTheAppsOwnTexts() throws Exception {
        // No startHome here, so nothing is cached and the texts come from the app itself.
        FinderApiServer.stop();
        try {
            InitScreen init = StartTest.launchInit();
            MaterialDialog question = waitForDialog("Finder could not reach its server. Go on with limited features?");
            // The negative and neutral labels are checked as well; only the positive button is
            // pressed.
            assertEquals("No", question.getActionButton(DialogAction.NEGATIVE).getText().toString());
            assertEquals("Retry", question.getActionButton(DialogAction.NEUTRAL).getText().toString());
            question.getActionButton(DialogAction.POSITIVE).performClick();

            Intent next = StartTest.waitForNextActivity(init, 5000);
            LimitedFunctionalityScreen limited = Robolectric.buildActivity(LimitedFunctionalityScreen.class, next).setup().get();
            assertNotNull(withText(limited.getWindow().getDecorView(), "Try again"));
        } finally {
            FinderApiServer.start();
        }
    }

    @Test
    public void anInitAnswerWithoutItsListsOffersARetry() throws Exception {
        StartTest.startHome().finish();
        // In the stand-in's place, a server whose init answer lacks the filter and brand lists.
        HttpServer server = StartTest.answerInsteadOfStandIn("/Services/MobileApp/Init",
                "{\"ResponseCode\":1,\"Payload\":{\"Action\":\"0\",\"AppliedLanguageCode\":\"en\",\"MobileAppConfigurations\":{}}}");
        try {
            StartTest.launchInit();
            // An answer with ResponseCode 1 that lacks its lists still ends in the error question,
            // and that question offers Retry.
            assertEquals("Retry", waitForDialog("The app could not start. Check your connection.")
                    .getActionButton(DialogAction.NEUTRAL).getText().toString());
        } finally {
            server.stop(0);
            FinderApiServer.start();
        }
    }

    @Test
    public void aLaunchWhileTheHomeScreenRunsClosesWithoutASecondHome() throws Exception {
        // Unlike the other tests, the home screen is left running here.
        StartTest.startHome();
        // Built directly, the way a fresh launch would create it.
        InitScreen init = Robolectric.buildActivity(InitScreen.class).setup().get();
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s for InitScreen to finish on its own.
        while (!init.isFinishing() && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertTrue(init.isFinishing());
        // No activity was started: no second home screen, and nothing else.
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    private static MaterialDialog waitForDialog(String content) throws InterruptedException {
        // Polls the latest dialog every 100 ms for 20 s. Only a showing MaterialDialog with
        // exactly this content text matches, so a dialog with other text is ignored.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getContentView() != null
                    && content.equals(((MaterialDialog) dialog).getContentView().getText().toString())) {
                return (MaterialDialog) dialog;
            }
            StartTest.idle(100);
        }
        throw new AssertionError("no dialog saying: " + content);
    }

    private static View withText(View view, String text) {
        // Depth-first search for the first TextView whose text equals the string exactly; Buttons
        // match too, since they are TextViews.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
