/*
 * Drives the inbox screen under Robolectric against the local FinderApiServer. Each test reaches
 * MessagesScreen through the home screen's sidebar and waits for rows to appear. It then acts on
 * the list (refresh, open, select and delete, or a campaign tap) and checks both the rows and the
 * unopened count kept by the application's flow manager. Loading is asynchronous, so every check
 * sits behind a polling loop that idles in 100 ms steps for up to ten seconds. Rows are counted by
 * forcing a measure and layout on the ListView, since nothing else lays it out here.
 */
package com.solbetor.finder.screens.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.MickeyMart.finder.R;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.webviews.WebViewActivity;
import com.solbetor.finder.ui.components.PullToRefreshView;
import com.solbetor.finder.ui.rows.MessageRow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.FinderApiServer;

/**
 * The inbox, opened from the home screen's Messages entry after start-up against the finder
 * stand-in, whose inbox for a new device holds three messages, two of them unopened (the second a
 * campaign).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesScreenTest {

    @Test
    public void pullToRefreshLoadsTheListAgain() throws Exception {
        MessagesScreen screen = openMessages();
        waitForRows(screen, 3);
        // Meanwhile the server drops the third message.
        post("/Services/MobileApp/Messages/Delete", "{\"DeviceId\":\"" + new Preferences(screen).getDeviceId() + "\",\"MessageIds\":[3]}");
        PullToRefreshView pull = (PullToRefreshView) find(screen.getWindow().getDecorView(), PullToRefreshView.class);
        // The spinner is turned on first so the assertion below shows that onRefresh itself turns
        // it off, synchronously, before the reload has finished.
        pull.setRefreshing(true);
        screen.onRefresh();
        assertFalse(pull.isRefreshing());
        waitForRows(screen, 2);
    }

    @Test
    public void openingAMessageShowsItMarksItOpenedAndUpdatesTheCount() throws Exception {
        MessagesScreen screen = openMessages();
        // Checked before any tap: the server's inbox starts with two unopened messages.
        assertEquals("2", unopened());
        MessageRow first = rows(waitForRows(screen, 3)).get(0);
        first.performClick();
        // Robolectric records the started intent instead of launching it, so the details screen is
        // built by hand from that intent.
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(MessageDetailsScreen.class.getName(), details.getComponent().getClassName());

        MessageDetailsScreen detailsScreen = Robolectric.buildActivity(MessageDetailsScreen.class, details).setup().get();
        assertEquals(first.getMessage().getBody(), ((TextView) detailsScreen.getContentView()).getText().toString());
        // Marking a message as opened goes to the server and back asynchronously, so the count is
        // polled for up to ten seconds instead of read once.
        long end = System.currentTimeMillis() + 10000;
        while (!unopened().equals("1") && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertEquals("1", unopened());
    }

    @Test
    public void selectedMessagesAreDeleted() throws Exception {
        MessagesScreen screen = openMessages();
        ListView list = waitForRows(screen, 3);
        List<MessageRow> rows = rows(list);
        // Rows 0 and 2 are selected below, so the middle row's id is the one expected to survive
        // the delete.
        int kept = rows.get(1).getMessage().getId();
        checkBox(rows.get(0)).performClick();
        checkBox(rows.get(2)).performClick();
        // Lets the list enter its multi-choice action mode before the mode is read.
        StartTest.idle(200);
        // The selection's action mode, and its Delete.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // performIdentifierAction runs the Delete item as if it were tapped, without showing a
        // menu.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Waits for the delete to run, then counts rows again on the same ListView.
        StartTest.idle(2000);
        assertEquals(1, rows(list).size());

        // The server's inbox lost them too: a reload shows the one left, and one unopened.
        screen.onRefresh();
        ListView reloaded = waitForRows(screen, 1);
        // Extra idle so the unopened count, checked below, can settle after the rows appear.
        StartTest.idle(1000);
        assertEquals(1, rows(reloaded).size());
        assertEquals(kept, rows(reloaded).get(0).getMessage().getId());
        assertEquals("1", unopened());
    }

    @Test
    public void aCampaignMessageOpensItsCampaignAndCountsAsOpened() throws Exception {
        MessagesScreen screen = openMessages();
        MessageRow campaign = null;
        for (MessageRow row : rows(waitForRows(screen, 3))) {
            // The row whose message type is 1 is taken as the campaign; if several matched, the
            // last one would be kept.
            if (row.getMessage().getType() == 1) {
                campaign = row;
            }
        }
        campaign.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // Only the URL's ending is checked: it must carry the message's campaign GUID.
        assertTrue(next.getStringExtra("url").endsWith(campaign.getMessage().getCampaignGuid()));
        // The server counts the campaign's message as opened: one unopened left
        long end = System.currentTimeMillis() + 10000;
        while (!unopened().equals("1") && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        assertEquals("1", unopened());
    }

    @Test
    public void aFirstLoadWithoutAMessageListShowsNoMessages() throws Exception {
        MainScreen home = StartTest.startHome();
        // In the stand-in's place, a server whose list answer has no messages list.
        HttpServer server = StartTest.answerInsteadOfStandIn("/Services/MobileApp/Messages/ListAndCount",
                "{\"ResponseCode\":1,\"Payload\":{}}");
        try {
            View root = openMessages(home).getWindow().getDecorView();
            long end = System.currentTimeMillis() + 10000;
            while (StartTest.findText(root, "No messages") == null && System.currentTimeMillis() < end) {
                StartTest.idle(100);
            }
            assertNotNull(StartTest.findText(root, "No messages"));
        } finally {
            // Runs even when the assertion fails, so later tests find the regular server running
            // again; stop(0) closes at once.
            server.stop(0);
            FinderApiServer.start();
        }
    }

    private static MessagesScreen openMessages() throws Exception {
        return openMessages(StartTest.startHome());
    }

    /** From the home screen, through its Messages entry (id 17). */
    private static MessagesScreen openMessages(MainScreen home) {
        // showSidebar is handed only a bare View carrying the entry's id, one that was never added
        // to any layout.
        View entry = new View(home);
        entry.setId(17);
        home.showSidebar(entry);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MessagesScreen.class.getName(), next.getComponent().getClassName());
        MessagesScreen screen = Robolectric.buildActivity(MessagesScreen.class, next).setup().get();
        return screen;
    }

    private static void post(String path, String json) throws Exception {
        // Posts raw JSON to the local server on FinderApiServer.PORT. Reading the input stream
        // makes the request complete, and HttpURLConnection throws an IOException on an error
        // status.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + FinderApiServer.PORT + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().close();
    }

    /** The unopened count the app shows ("" for none). */
    private static String unopened() {
        return GBApplication.getInstance().getFlowManager().getMessageCountLabel();
    }

    /** Waits until the list shows the number of message rows. */
    private static ListView waitForRows(MessagesScreen screen, int count) throws Exception {
        // Polls every 100 ms for ten seconds, looking the ListView up again on each pass because
        // the screen may not have one yet. Only an exact count matches, so extra rows fail too.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            StartTest.idle(100);
            ListView list = (ListView) find(screen.getWindow().getDecorView(), ListView.class);
            if (list != null && rows(list).size() == count) {
                return list;
            }
        }
        throw new AssertionError("the list did not show " + count + " messages");
    }

    private static List<MessageRow> rows(ListView list) {
        List<MessageRow> rows = new ArrayList<>();
        // Without an adapter there is nothing to lay out, so an empty list is returned.
        if (list.getAdapter() == null) {
            return rows;
        }
        // A fixed 480 by 2000 pixel layout makes the ListView create its child rows. Rows past
        // that height would not be created and so not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only MessageRow children are counted; any other child is skipped.
            if (list.getChildAt(i) instanceof MessageRow) {
                rows.add((MessageRow) list.getChildAt(i));
            }
        }
        return rows;
    }

    private static View checkBox(MessageRow row) {
        // Takes the row's last child as its checkbox; tapping it selects the row.
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // if none is found.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
