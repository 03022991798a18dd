/*
 * Takes a favourite from adding to removal on the map's station card, checking each step in three
 * places: the card's button text, the local Preferences, and the list the finder server keeps for
 * this device. The device location is faked before the map opens and cleared after each test, so
 * later tests do not inherit it. The server's state is read back by posting to its list endpoint
 * directly, and polled, because the app syncs in the background.
 */
package com.solbetor.finder.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.solbetor.finder.screens.maps.MapScreens;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.FinderApiServer;

/**
 * Favourites from the station card: adding one stores it and syncs it to the finder stand-in, the
 * home screen's Favourites opens the map on it, and removing it there syncs the empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesManagerTest {

    /**
     * The station's position; the test taps there on the map until the card shows the station's
     * name.
     */
    private static final LatLng MAIN_STREET = new LatLng(39.799, -89.644);

    @After
    public void clearDevice() {
        MapScreens.clearDevice();
    }

    @Test
    public void theCardAddsAndRemovesAFavouriteAndHomeListsIt() throws Exception {
        MainScreen home = StartTest.startHome();
        MapScreens.placeDevice(39.80, -89.64);
        DynamicMapScreen map = MapScreens.openNearMe(home);
        MapScreens.tapUntilShown(map, MAIN_STREET, "Finder Fuel Main Street");

        MapScreens.text(map, "Add to favourites").performClick();
        StartTest.idle(200);
        assertTrue(MapScreens.texts(map).contains("Remove from favourites"));
        // The station's id is stored in favourite slot 0.
        assertEquals(101, new Preferences(map).getFavoriteStationId(0));
        waitForServerFavourites("\"Id\":101");

        // Favourites on the home screen asks the server for them and opens the map on the first.
        home.findViewById(3).performClick();
        // Waits up to ten seconds for the activity the home screen fires; its centre extras are
        // strings, so they are compared as text.
        Intent shown = StartTest.waitForNextActivity(home, 10000);
        assertEquals("39.799", shown.getStringExtra("center_latitude"));
        assertEquals("-89.644", shown.getStringExtra("center_longitude"));

        // Removal goes through the same map card, which still shows the station.
        MapScreens.text(map, "Remove from favourites").performClick();
        StartTest.idle(200);
        assertTrue(MapScreens.texts(map).contains("Add to favourites"));
        // After removal the stored count drops to zero, so no empty slot is left behind.
        assertEquals(0, new Preferences(map).getFavoriteCount());
        waitForServerFavourites("\"Stations\":[]");
    }

    /**
     * Waits until the stand-in's list of this device's favourites (list type 4 without ids)
     * contains the text.
     */
    private static void waitForServerFavourites(String text) throws Exception {
        // The device id ties the query to the favourites this app instance synced.
        String deviceId = GBApplication.getInstance().getFlowManager().getDeviceId(RuntimeEnvironment.getApplication());
        String answer = "";
        // Ten-second deadline; each round idles 200 ms first, so the app's own sync can run before
        // the next query.
        long end = System.currentTimeMillis() + 10000;
        while (!answer.contains(text) && System.currentTimeMillis() < end) {
            StartTest.idle(200);
            // A new connection each round; setDoOutput makes it a POST carrying the JSON body.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + FinderApiServer.PORT
                    + "/Services/MobileApp/Stores/List").openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"DeviceId\":\"" + deviceId + "\",\"RequestListType\":4}").getBytes(StandardCharsets.UTF_8));
            }
            answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        // The last answer is the failure message, so a timeout shows what the server held.
        assertTrue(answer, answer.contains(text));
    }
}
