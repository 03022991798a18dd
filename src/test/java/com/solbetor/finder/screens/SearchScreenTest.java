/*
 * Checks the search overlay that the home screen's action handler opens. Typed place text leads to
 * DynamicMapScreen centred on the mean position of that place's stations. The near-me button opens
 * the map only once the fused location provider has a location. openSearch is the shared entry
 * point, and each test builds the SearchScreen from the intent the home screen starts.
 */
package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.solbetor.finder.ui.SearchPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search overlay opened from the home screen: a place's name, or the device's location, opens
 * the station map there.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void searchTextOpensTheStationsOfThePlace() throws Exception {
        SearchScreen search = openSearch(StartTest.startHome());
        SearchPanel panel = StartTest.find(search.getWindow().getDecorView(), SearchPanel.class);

        // Only the prefix "Spring" is typed, and the assertions below expect it to resolve to
        // Springfield's stations.
        panel.getAutoCompleteTextView().setText("Spring");
        panel.getSearchButton().performClick();
        Intent map = StartTest.waitForNextActivity(search, 5000);

        // The centre of Springfield's three stations.
        assertEquals(DynamicMapScreen.class.getName(), map.getComponent().getClassName());
        // The centre is the plain average of the three stations: 119.4107 / 3 ≈ 39.803567
        // latitude, and -268.8961 / 3 ≈ -89.632033 longitude. The extras arrive as strings, so
        // they are parsed, and the 1e-6 tolerance absorbs rounding in their formatting.
        assertEquals((39.7990 + 39.7715 + 39.8402) / 3, Double.parseDouble(map.getStringExtra("center_latitude")), 1e-6);
        assertEquals((-89.6440 - 89.6020 - 89.6501) / 3, Double.parseDouble(map.getStringExtra("center_longitude")), 1e-6);
    }

    @Test
    public void nearMeOpensTheMapOnlyWithALocation() throws Exception {
        MainScreen home = StartTest.startHome();
        // Both location permissions are granted, so the failure in the first half comes only from
        // having no location.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // No location known yet: the overlay closes with the GPS error and opens nothing.
        SearchScreen search = openSearch(home);
        StartTest.find(search.getWindow().getDecorView(), SearchPanel.class).getNearMeButton().performClick();
        // Half a second of idling lets the overlay react before the checks, and a null next
        // activity confirms that nothing was started.
        StartTest.idle(500);
        assertTrue(search.isFinishing());
        assertEquals(null, shadowOf(search).getNextStartedActivity());

        Location location = new Location("fused");
        location.setLatitude(39.80);
        location.setLongitude(-89.64);
        // The mock location is set on the app's own API client, and a fresh overlay is opened
        // because the first one finished.
        LocationServices.FusedLocationApi.setMockLocation(GBApplication.getInstance().getApiClient(), location);
        search = openSearch(home);
        StartTest.find(search.getWindow().getDecorView(), SearchPanel.class).getNearMeButton().performClick();
        assertEquals(DynamicMapScreen.class.getName(), StartTest.waitForNextActivity(search, 5000).getComponent().getClassName());
    }

    /**
     * The home's action 6 click must start SearchScreen, which is then built through the full
     * activity life cycle with that exact intent.
     */
    private static SearchScreen openSearch(MainScreen home) throws Exception {
        home.getActionHandler().onActionClicked(6, null);
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(SearchScreen.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SearchScreen.class, next).setup().get();
    }
}
