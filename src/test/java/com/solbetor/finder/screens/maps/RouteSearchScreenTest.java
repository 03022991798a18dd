/*
 * Robolectric tests of route search, started from the home screen. searchRoute opens
 * RouteSearchScreen through view id 13, fills the first two WaypointFields and presses Route,
 * returning the RoutingMapScreen it starts. The tests then read the saved waypoints back from
 * Preferences, tap stations on the routing map through MapScreens, check the camera target, or
 * wait for the error dialog when a place has no route.
 */
package com.solbetor.finder.screens.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.ui.WaypointField;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Route from the home screen: the places are saved, the directions stand-in gives the route
 * between them, the map fits it and shows the stations inside the route's box; a place the
 * service cannot find is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchScreenTest {

    @Test
    public void routeSearchShowsTheRouteAndItsStations() throws Exception {
        RoutingMapScreen route = searchRoute("Springfield", "Chatham");
        // Waypoints are saved in the order typed and read back through a new Preferences on the
        // route screen.
        assertEquals(Arrays.asList("Springfield", "Chatham"), new Preferences(route).getWaypoints());

        // Main Street lies on the way, Lake Road east of it.
        MapScreens.tapUntilShown(route, new LatLng(39.799, -89.644), "Finder Fuel Main Street");
        // Main Street's card has already appeared, so the stations are drawn; if a single tap here
        // opens no card, no pin lies at Lake Road.
        MapScreens.tap(MapScreens.mapView(route), new LatLng(39.7715, -89.602));
        assertFalse(MapScreens.texts(route).contains("Finder Fuel Lake Road"));
        // The camera is on the middle of the route: Springfield's stations to Chatham's.
        CameraPosition camera = MapScreens.map(MapScreens.mapView(route)).getCameraPosition();
        // Expected centre: latitude (39.8036 + 39.6761) / 2 = 39.73985 and longitude (-89.632 +
        // -89.7043) / 2 = -89.66815, each within 0.01 degrees.
        assertEquals((39.8036 + 39.6761) / 2, camera.target.latitude, 0.01);
        assertEquals((-89.632 + -89.7043) / 2, camera.target.longitude, 0.01);
    }

    @Test
    public void aPlaceWithoutARouteIsReported() throws Exception {
        searchRoute("Springfield", "Atlantis");
        // Polls every 100 ms for up to 10 s for a MaterialDialog, since the error comes only after
        // the directions reply. If time runs out, the content check below fails.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog) && System.currentTimeMillis() < end) {
            StartTest.idle(100);
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("No route was found between these places.", dialog.getContentView().getText().toString());
    }

    @Test
    public void aDeletedDestinationLeavesTheRoute() throws Exception {
        MainScreen home = StartTest.startHome();
        RouteSearchScreen search = MapScreens.open(home, home.findViewById(13), RouteSearchScreen.class);
        // The Add Destination label sits inside the clickable row, so its parent is clicked. The
        // two clicks must leave four fields for the loop below.
        View add = (View) MapScreens.text(search, "Add Destination").getParent();
        add.performClick();
        add.performClick();
        List<View> fields = new ArrayList<>();
        MapScreens.collect(search.getWindow().getDecorView(), WaypointField.class, fields);
        String[] places = {"Springfield", "Chatham", "Atlantis", "Finder Fuel Lake Road"};
        for (int i = 0; i < places.length; i++) {
            ((WaypointField) fields.get(i)).setText(places[i]);
        }
        // Deletes the Atlantis row: its delete button is beside its field.
        ((ViewGroup) fields.get(2).getParent()).getChildAt(1).performClick();
        ((View) MapScreens.text(search, "Route").getParent()).performClick();
        // The deleted third entry is gone and the fourth has moved up, with the order kept.
        assertEquals(Arrays.asList("Springfield", "Chatham", "Finder Fuel Lake Road"), new Preferences(search).getWaypoints());
    }

    /**
     * Opens Route from the home screen, enters the start and the end and taps Route.
     */
    private static RoutingMapScreen searchRoute(String start, String end) throws Exception {
        MainScreen home = StartTest.startHome();
        RouteSearchScreen search = MapScreens.open(home, home.findViewById(13), RouteSearchScreen.class);
        List<View> fields = new ArrayList<>();
        // The first two fields found in pre-order are taken as start and end.
        MapScreens.collect(search.getWindow().getDecorView(), WaypointField.class, fields);
        ((WaypointField) fields.get(0)).setText(start);
        ((WaypointField) fields.get(1)).setText(end);
        // MapScreens.open clicks Route and checks that a RoutingMapScreen was started before
        // building it.
        return MapScreens.open(search, (View) MapScreens.text(search, "Route").getParent(), RoutingMapScreen.class);
    }
}
