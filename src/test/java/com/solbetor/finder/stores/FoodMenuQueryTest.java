/*
 * Sends two FoodMenuQuery requests from a started home screen, one for station 101 and one for
 * 999, and collects every listener callback as a tagged string in answers. The two answers can
 * arrive in either order. So the test waits until both are in, checks the failure text for the
 * unknown station, then takes whichever answer is the success and looks for menu items in its raw
 * response.
 */
package com.solbetor.finder.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.MenuRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A station's food menu from the finder stand-in (finder-api.json): the station asked for answers
 * with its menu, a station that does not exist with a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodMenuQueryTest {

    /**
     * Filled by the listener callbacks, which are given the home screen's handler, and read by the
     * test between idles.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void theStationsMenuComesFromTheServerAndAnUnknownStationFails() throws Exception {
        MainScreen home = StartTest.startHome();

        // Both queries are started one after the other, without waiting for the first answer.
        ask(home, 101);
        ask(home, 999);
        long end = System.currentTimeMillis() + 10000;
        // Stops once two answers are in, or after ten seconds; the count is asserted right after.
        while (answers.size() < 2 && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }

        assertEquals(2, answers.size());
        // The unknown station must fail with the server's message.
        assertTrue(answers.contains("failure There is no such station."));
        // The success answer is whichever one begins with "success".
        String menu = answers.get(answers.get(0).startsWith("success") ? 0 : 1);
        assertTrue(menu, menu.contains("Coffee") && menu.contains("Bagel"));
    }

    private void ask(MainScreen home, int stationId) {
        MenuRequest request = new MenuRequest();
        request.setStationId(stationId);
        new FoodMenuQuery(home, new ResponseListener() {
            @Override
            public void onSuccess(int operationId, BaseResponse<? extends BasePayload> response) {
                // Each callback tags its answer with its kind, and the assertions rely on those
                // tags.
                answers.add("success " + response.getRawResponse());
            }

            @Override
            public void onFailure(int operationId, BaseResponse<? extends BasePayload> response) {
                answers.add("failure " + response.getMessage());
            }

            @Override
            public void onInvalidRequestHash(int operationId, BaseResponse<? extends BasePayload> response,
                    BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
                // An invalid-hash answer is tagged "hash", so it counts toward the two but matches
                // neither check.
                answers.add("hash " + response.getMessage());
            }

            @Override
            public Handler getHandler() {
                // The listener hands back the home screen's handler for the query to use.
                return home.getHandler();
            }
        }, request).start();
    }
}
