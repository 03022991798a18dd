/*
 * Robolectric tests of the station map, opened from the home screen either by Near me (action 1)
 * or by clicking the view with id 3 once favourites are saved. Before the map opens, the device is
 * placed with MapScreens.placeDevice. The tests then tap map coordinates through MapScreens until
 * a station's card text appears, which proves its pin was drawn. The @After hook removes the mock
 * location after every test.
 */
package com.solbetor.finder.screens.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.MickeyMart.finder.R;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Near me from the home screen: the map opens around the device, asks the finder stand-in for the
 * stations of the visible area (finder-api.json) and draws a pin for each; a pin opens the
 * station's card with its details, and street view opens on the selected station. Favourites from
 * the home screen open the map on all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicMapScreenTest {

    /**
     * A station's position: tapped to open its card, and expected in the street view link.
     */
    private static final LatLng MAIN_STREET = new LatLng(39.799, -89.644);
    /**
     * Used both to show that a pin is absent under Near me and that it is present among the
     * favourites.
     */
    private static final LatLng CHATHAM = new LatLng(39.6761, -89.7043);

    @After
    public void clearDevice() {
        MapScreens.clearDevice();
    }

    @Test
    public void nearMeShowsThePinsOfTheVisibleAreaAndAPinOpensItsCard() throws Exception {
        MainScreen home = StartTest.startHome();
        // The device is placed after the home has started and before Near me runs, at a point
        // close to MAIN_STREET.
        MapScreens.placeDevice(39.80, -89.64);
        DynamicMapScreen map = MapScreens.openNearMe(home);

        MapScreens.tapUntilShown(map, MAIN_STREET, "Finder Fuel Main Street");
        assertTrue(MapScreens.texts(map).contains("12 Main Street"));
        // The street view link carries MAIN_STREET's coordinates as written, so this passes only
        // after the tap above selected that station.
        shadowOf(map).clickMenuItem(R.id.menu_streetview);
        assertEquals("google.streetview:cbll=39.799,-89.644", shadowOf(map).getNextStartedActivity().getDataString());

        // Chatham lies well outside the area around the device: no pin there.
        MapScreens.tap(MapScreens.mapView(map), CHATHAM);
        assertFalse(MapScreens.texts(map).contains("Partner Station Chatham"));
    }

    @Test
    public void nearMeAsksForLocationAndOpensTheMapAroundTheDeviceOnceGranted() throws Exception {
        MainScreen home = StartTest.startHome();
        // Action 1 runs before placeDevice, so location permission has not yet been granted.
        home.getActionHandler().handleAction(1, null);
        StartTest.idle(200);
        // Without permission only the system prompt opens; the map waits for the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

        MapScreens.placeDevice(39.80, -89.64);
        // The answer is fed back by hand, using the request code the home asked with, after
        // placeDevice has granted the permission and set the location.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        DynamicMapScreen map = MapScreens.started(home, DynamicMapScreen.class);

        // The map must stay open once started, not close itself.
        assertFalse(map.isFinishing());
        MapScreens.tapUntilShown(map, MAIN_STREET, "Finder Fuel Main Street");
    }

    @Test
    public void favouritesOpenTheMapOnAllOfThem() throws Exception {
        MainScreen home = StartTest.startHome();
        // Favourites are written straight into preferences, as a count plus one station id per
        // index: 104 and 105.
        Preferences preferences = new Preferences(home);
        preferences.setFavoriteCount(2);
        preferences.setFavoriteStationId(0, 104);
        preferences.setFavoriteStationId(1, 105);
        // The view with id 3 is clicked and must start a DynamicMapScreen; both saved stations are
        // then looked for on it.
        home.findViewById(3).performClick();
        DynamicMapScreen map = MapScreens.started(home, DynamicMapScreen.class);

        // Highway 55 and Chatham lie at the two ends of the stations' area.
        MapScreens.tapUntilShown(map, new LatLng(39.8431, -89.5401), "Roadside Gas Highway 55");
        MapScreens.tapUntilShown(map, CHATHAM, "Partner Station Chatham");
    }
}
