/*
 * Robolectric tests that start the app's home through StartTest.startHome and drive it as a user
 * would: they click grid cells, search from the action bar, react to a push and answer dialogs.
 * Screens that a click starts are not run; each test takes the next started intent from
 * StartTest.waitForNextActivity and checks its target class and extras. Some tests post to the
 * local FinderApiServer over HTTP or change configuration and preferences. They then build a fresh
 * MainScreen from the first one's intent, so the change is read when that screen is created.
 * visitADayLater and answer carry the rate-prompt test through its visits, each a day apart, and
 * its dialog buttons.
 */
package com.solbetor.finder.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.GcmNotificationIntentService;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.fragments.HomeFragment;
import com.solbetor.finder.fragments.HomeSlidesFragment;
import com.solbetor.finder.screens.CongoActivity;
import com.solbetor.finder.screens.MoreScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.solbetor.finder.screens.messages.MessagesScreen;
import com.solbetor.finder.screens.webviews.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.FinderApiServer;

/**
 * The home screen from the app's start: the grid or the slides the configuration asks for, and
 * the search field in the action bar; the configured warning, the rate prompt and the share item;
 * the message count a push brings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void gridShowsTheConfiguredItemsAndOpensTheirScreens() throws Exception {
        MainScreen home = StartTest.startHome();

        // The stand-in's new device has two unopened messages; item 17 opens the messages, not
        // the action 17 of ScreenActionHandler.
        TextView messages = findText(home.getWindow().getDecorView(), "Messages (2)");
        // Both labels must be present as exact texts; the click below starts the messages screen
        // rather than running an action.
        assertNotNull(findText(home.getWindow().getDecorView(), "Near me"));
        messages.performClick();
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(MessagesScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gridKeepsEveryItemAfterMoreAndReachesThePayAtPumpSdk() throws Exception {
        MainScreen home = StartTest.startHome();
        // More drops the ids it has no row for, 22 among them, from its own list only.
        Robolectric.buildActivity(MoreScreen.class).setup();
        // The grid fragment is looked up by its tag, and the cast fails if the configured layout
        // placed another fragment type there.
        HomeFragment grid = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HomeGridFragment");
        grid.refreshContent();

        // The fragment's root view must be the GridLayout itself with a TextView for every child;
        // labels follow child order, so any change of order breaks the equality.
        GridLayout cells = (GridLayout) grid.getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            labels.add(((TextView) cells.getChildAt(i)).getText().toString());
        }
        // Each item's sidebar title, through the configuration's strings
        assertEquals(List.of("Near me", "Feedback", "Favourites", "Games", "Deals", "Check in", "Route",
                "Messages (2)", "Scan", "Share", "Pay and go", "More"), labels);
        // The Pay and go cell must start CongoActivity.
        findText(cells, "Pay and go").performClick();
        assertEquals(CongoActivity.class.getName(), StartTest.waitForNextActivity(home, 5000).getComponent().getClassName());
    }

    @Test
    public void aPushBringsTheNewMessageCountToTheGrid() throws Exception {
        MainScreen home = StartTest.startHome();
        // The count starts at 2, so a drop to 1 below can only come from the push.
        assertNotNull(findText(home.getWindow().getDecorView(), "Messages (2)"));

        // Message 1 is opened elsewhere (on the stand-in), then a push comes in.
        String deviceId = GBApplication.getInstance().getFlowManager().getDeviceId(home);
        // setDoOutput turns the request into a POST to the server's MarkAsOpened endpoint, with a
        // JSON body naming message 1 for this device.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + FinderApiServer.PORT
                + "/Services/MobileApp/Messages/MarkAsOpened").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"DeviceId\":\"" + deviceId + "\",\"MessageIds\":[1]}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request and waits for the server's answer before the push
        // is simulated.
        connection.getInputStream().close();
        // The intent service is run directly on the test thread with a "message" extra, in the way
        // a push delivers it.
        Robolectric.buildIntentService(GcmNotificationIntentService.class, new Intent().putExtra("message", "News")).handleIntent();

        // Polls every 100 ms for up to 5 s, because the new count arrives through a server request
        // after the push; if time runs out, the assertNotNull below reports it.
        long end = System.currentTimeMillis() + 5000;
        while (findText(home.getWindow().getDecorView(), "Messages (1)") == null && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertNotNull(findText(home.getWindow().getDecorView(), "Messages (1)"));
    }

    @Test
    public void slidesLayoutDrawsTheServerSlides() throws Exception {
        MainScreen home = StartTest.startHome();
        // HomeLayoutType 2 selects slides; a second MainScreen is then built from the same intent,
        // so the layout choice is read when that screen is created.
        GBApplication.getInstance().getConfig().setValue("HomeLayoutType", 2);

        MainScreen slidesHome = Robolectric.buildActivity(MainScreen.class, home.getIntent()).setup().get();
        // A 2 s idle lets the slides be fetched and drawn before their text is searched.
        StartTest.idle(2000);

        assertTrue(slidesHome.getSupportFragmentManager().findFragmentByTag("HomeSlidesFragment") instanceof HomeSlidesFragment);
        assertNotNull(findText(slidesHome.getWindow().getDecorView(), "Fuel stations near you"));
    }

    @Test
    public void actionBarSearchOpensTheStationsOfThePlace() throws Exception {
        MainScreen home = StartTest.startHome();

        // The search field is taken from the search panel rather than found in the view tree.
        TextView field = home.getSearchPanel().getAutoCompleteTextView();
        field.setText("river");
        // IME_ACTION_SEARCH acts as the keyboard's search key; the query is only a lowercase
        // fragment of the place name.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent map = StartTest.waitForNextActivity(home, 5000);

        // Riverton has one station, at 39.8431, -89.5401.
        assertEquals(DynamicMapScreen.class.getName(), map.getComponent().getClassName());
        // The centre travels as string extras, so it is parsed before being compared to within
        // 1e-6 degrees.
        assertEquals(39.8431, Double.parseDouble(map.getStringExtra("center_latitude")), 1e-6);
        assertEquals(-89.5401, Double.parseDouble(map.getStringExtra("center_longitude")), 1e-6);
    }

    // The home's dialogs and share item, with the stand-in's WarningMessage, rate prompt
    // (3 visits a day apart) and ShareObject.

    @Test
    public void configuredWarningIsShownOverTheHome() throws Exception {
        StartTest.startHome();

        // Right after start, the latest dialog must be the warning, with title and content taken
        // from configuration.
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning", warning.getTitleView().getText().toString());
        assertEquals("Prices can change before you reach the pump.", warning.getContentView().getText().toString());
    }

    @Test
    public void thirdDailyVisitAsksForARatingThatLeadsToTheStoreOrTheAboutPage() throws Exception {
        MainScreen home = StartTest.startHome();
        Preferences prefs = home.getAppPreferences();

        // The start counted one visit; another within the day counts none.
        Robolectric.buildActivity(MainScreen.class, home.getIntent()).setup();
        // Still 1: the second build came within a day of the start's counted visit.
        assertEquals(1, prefs.getRatePromptCount());
        // visitADayLater backdates the last visit by more than a day, so this build counts and 1
        // becomes 2.
        visitADayLater(home);
        assertEquals(2, prefs.getRatePromptCount());
        // No rate prompt on the second visit: the latest dialog is still the warning.
        assertEquals("Warning", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // The third asks, and then never counts again; yes and yes opens the store.
        MainScreen third = visitADayLater(home);
        // The third counted visit shows the prompt and sets the counter to -1, and later visits
        // leave it there.
        assertEquals(-1, prefs.getRatePromptCount());
        // answer checks each title before pressing, so the two dialogs must appear in this order.
        answer("Enjoying Finder?", DialogAction.POSITIVE);
        answer("Rate Finder", DialogAction.POSITIVE);
        Intent store = StartTest.waitForNextActivity(third, 5000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the market: scheme with the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + third.getPackageName()), store.getData());
        visitADayLater(home);
        assertEquals(-1, prefs.getRatePromptCount());

        // No and yes opens the About page.
        prefs.setRatePromptCount(2);
        MainScreen again = visitADayLater(home);
        answer("Enjoying Finder?", DialogAction.NEGATIVE);
        answer("Sorry to hear that", DialogAction.POSITIVE);
        Intent about = StartTest.waitForNextActivity(again, 5000);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        // A negative first answer followed by a positive one leads to a web view on the about URL.
        assertEquals("https://example.com/finder/about", about.getStringExtra("url"));
    }

    @Test
    public void shareItemOffersTheConfiguredShareText() throws Exception {
        MainScreen home = StartTest.startHome();

        findText(home.getWindow().getDecorView(), "Share").performClick();
        Intent chooser = StartTest.waitForNextActivity(home, 5000);

        // The share is wrapped in a chooser: the chooser carries the title, and the ACTION_SEND
        // intent with subject and text sits inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Finder", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Finder", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Find fuel stations near you.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the home again once the rate prompt's day has passed since the last counted visit. */
    private static MainScreen visitADayLater(MainScreen home) throws Exception {
        // 86400001 ms is one day (86,400,000 ms) plus one, so the last prompt time lies strictly
        // more than a day back.
        home.getAppPreferences().setLastRatePromptTime(System.currentTimeMillis() - 86400001L);
        MainScreen next = Robolectric.buildActivity(MainScreen.class, home.getIntent()).setup().get();
        // The 300 ms idle lets the new home show its dialogs before the caller inspects them.
        StartTest.idle(300);
        return next;
    }

    /** Presses a button of the dialog on top, which must carry the given title. */
    private static void answer(String title, DialogAction button) throws Exception {
        // Only the latest dialog is looked at; the title check fails if another dialog is on top
        // or none appeared.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.getTitleView().getText().toString());
        dialog.getActionButton(button).performClick();
        // Idles so that the dialog or activity the button opens is in place for the next step.
        StartTest.idle(300);
    }

    /**
     * Depth-first pre-order search for the first TextView whose whole text equals the given text,
     * so "Messages" does not match "Messages (2)". Returns null when none is found; callers either
     * assert on that or use it as a loop condition.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
