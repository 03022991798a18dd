/*
 * Opens the More screen by clicking the home's More text, builds it and reads every row through
 * the list adapter's getView, so rows are inspected without scrolling. The first test checks the
 * labels and that rows start the feedback form and a web view. The second clicks the last row and
 * follows the reload: More finishes, the flow manager's reloadRequested flag is set, the home
 * finishes on resume, and InitScreen starts after a delay of one second.
 */
package com.solbetor.finder.screens;

import static com.solbetor.finder.screens.StartTest.find;
import static com.solbetor.finder.screens.StartTest.findText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.map.WebViewConfig;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.webviews.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The More screen, opened from the home grid: its rows from the configuration and the init web
 * views, what each row opens, and the refresh footer that reloads the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreenTest {

    @Test
    public void rowsComeFromTheConfigurationAndOpenTheirScreens() throws Exception {
        MoreScreen more = openMore(StartTest.startHome());
        ListView list = find(more.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each label comes from a freshly built row view; labelOf takes the first TextView
            // found in the row.
            labels.add(labelOf(adapter.getView(i, null, list)));
        }

        // The first row carries a count in parentheses, here 2.
        assertEquals("Messages (2)", labels.get(0));
        // Passing the label list as the message makes a failure print every label that was found.
        assertTrue(labels.toString(), labels.containsAll(List.of("Near me", "Feedback", "Check in", "About", "Terms")));
        // More item 2 is the feedback form (action 2 of ScreenActionHandler is a station lookup).
        adapter.getView(labels.indexOf("Feedback"), null, list).performClick();
        assertEquals(FeedbackScreen.class.getName(), StartTest.waitForNextActivity(more, 5000).getComponent().getClassName());
        // The terms row opens a web view whose config holds the page URL.
        adapter.getView(labels.indexOf("Terms"), null, list).performClick();
        Intent page = StartTest.waitForNextActivity(more, 5000);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/finder/terms", ((WebViewConfig) page.getSerializableExtra("webview_config")).getUrl());
    }

    @Test
    public void refreshFooterReloadsTheApp() throws Exception {
        MainScreen home = StartTest.startHome();
        // A second home built from the same intent gives the test an activity it can pause, resume
        // and destroy; the activity from startHome is still used below to read the started
        // InitScreen.
        ActivityController<MainScreen> homeController = Robolectric.buildActivity(MainScreen.class, home.getIntent()).setup();
        MoreScreen more = openMore(home);
        ListView list = find(more.getWindow().getDecorView(), ListView.class);

        // The refresh footer is the adapter's last row.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        // Polls for up to about 5 s for More to finish after the footer click.
        for (int i = 0; i < 100 && !more.isFinishing(); i++) {
            StartTest.idle(50);
        }
        assertTrue(more.isFinishing());
        assertTrue(GBApplication.getInstance().getFlowManager().reloadRequested);

        // Back on the home screen, which closes and starts the app again.
        homeController.pause().resume();
        assertTrue(homeController.get().isFinishing());
        homeController.destroy();
        // The app starts again a second after the home screen has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(InitScreen.class.getName(), StartTest.waitForNextActivity(home, 3000).getComponent().getClassName());
    }

    private static MoreScreen openMore(MainScreen home) throws Exception {
        findText(home.getWindow().getDecorView(), "More").performClick();
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(MoreScreen.class.getName(), next.getComponent().getClassName());
        MoreScreen more = Robolectric.buildActivity(MoreScreen.class, next).setup().get();
        // One second of idle lets the rows load before the adapter is read.
        StartTest.idle(1000);
        return more;
    }

    private static String labelOf(View row) {
        TextView label = find(row, TextView.class);
        // A row with no TextView gets an empty label, which no named label in the lookups above
        // matches.
        return label != null ? label.getText().toString() : "";
    }
}
