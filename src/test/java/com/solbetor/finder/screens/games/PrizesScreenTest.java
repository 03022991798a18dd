/*
 * Drives the games prizes screens from a full app start built by StartTest.startHome. Each step
 * clicks or dispatches an action, takes the intent the screen started, and builds that activity by
 * hand with Robolectric. show() then checks the target class. It polls the main looper in 50 ms
 * steps, up to 100 times, until collect() finds prize names starting with "Free " or credit
 * numbers, in view-tree order. The third test swaps in a one-path server to read the request body.
 * It restores the usual server in a finally block.
 */
package com.solbetor.finder.screens.games;

import static com.solbetor.finder.screens.StartTest.find;
import static com.solbetor.finder.screens.StartTest.findText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetor.finder.screens.MoreScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.FinderApiServer;

/**
 * The games prizes from the app's start: the Games row of More lists every active prize, and a
 * game's own action shows that game's prizes with its credits legend, as the games stand-in
 * serves them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrizesScreenTest {

    @Test
    public void gamesRowOfMoreListsEveryActivePrize() throws Exception {
        MainScreen home = StartTest.startHome();
        findText(home.getWindow().getDecorView(), "More").performClick();
        // Robolectric only records the started intent, so the test builds MoreScreen from it
        // itself.
        MoreScreen more = Robolectric.buildActivity(MoreScreen.class, StartTest.waitForNextActivity(home, 5000)).setup().get();
        StartTest.idle(500);
        ListView list = find(more.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        // Rows are built from the adapter and clicked directly; any row showing "Games" is
        // clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (findText(row, "Games") != null) {
                row.performClick();
            }
        }

        List<String> texts = show(StartTest.waitForNextActivity(more, 5000));
        assertTrue(texts.toString(), texts.containsAll(List.of("Free car wash", "Free coffee")));
    }

    @Test
    public void eachGameShowsItsPrizesAndCreditsLegend() throws Exception {
        MainScreen home = StartTest.startHome();

        // Game 1 is the Vegas effect, game 2 the pop bubble.
        home.getActionHandler().dispatchAction(34, null, Collections.singletonMap("gameScheduleId", "1"));
        // Each dispatch starts one screen, so the next started activity is the one for this game.
        List<String> vegas = show(StartTest.waitForNextActivity(home, 5000));
        home.getActionHandler().dispatchAction(34, null, Collections.singletonMap("gameScheduleId", "2"));
        List<String> bubble = show(StartTest.waitForNextActivity(home, 5000));

        // The order is view-tree order: a prize name followed by its credit values, three for the
        // first game's prize and two for the second's.
        assertEquals(List.of("Free car wash", "1", "5", "10", "Free coffee", "1", "2"), List.of(
                vegas.get(0), vegas.get(1), vegas.get(2), vegas.get(3), bubble.get(0), bubble.get(1), bubble.get(2)));
    }

    @Test
    public void thePrizesRequestCarriesTheImageWidthsOfItsColumns() throws Exception {
        MainScreen home = StartTest.startHome();
        // The empty Payload makes the screen's request the only thing the test reads.
        HttpServer server = StartTest.answerInsteadOfStandIn("/Services/MobileApp/Games/ActivePrizes",
                "{\"ResponseCode\":1,\"Payload\":{}}");
        try {
            Robolectric.buildActivity(PrizesScreen.class, new Intent(home, PrizesScreen.class).putExtra("prize_columns", 2)).setup();
            // Waits up to 100 idle steps of about 50 ms until the server has read a request body.
            for (int i = 0; i < 100 && StartTest.answeredRequest == null; i++) {
                StartTest.idle(50);
            }
            // Half the shorter side, less the margins, for each of the two columns.
            assertTrue(StartTest.answeredRequest, StartTest.answeredRequest.matches(".*\"PrizeImageWidth\":1[0-9]{2}\\b.*"));
        } finally {
            // The replacement server is stopped and the usual one started again even when the
            // assertion fails, so later tests find their server.
            server.stop(0);
            FinderApiServer.start();
        }
    }

    /**
     * Builds the prizes screen of the intent and returns its prize names and credit values once
     * the answer is shown.
     */
    private static List<String> show(Intent intent) throws Exception {
        assertEquals(PrizesScreen.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(PrizesScreen.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        // Stops at the first poll that finds any matching text, so texts drawn later on the same
        // screen are not waited for.
        for (int i = 0; i < 100 && texts.isEmpty(); i++) {
            StartTest.idle(50);
            collect(screen.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // matches() must cover the whole text, so only texts made up of digits alone count as
            // credit values.
            if (text.startsWith("Free ") || text.matches("\\d+")) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
