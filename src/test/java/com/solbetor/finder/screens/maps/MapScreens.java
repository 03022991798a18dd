/*
 * Static helpers shared by the map tests. placeDevice and clearDevice set and remove a mock fused
 * location; open, openNearMe and started turn the next started intent into a built activity. tap
 * and tapUntilShown turn a LatLng into a screen point through the map's projection and send a
 * touch there. texts, text and collect read the view tree, so a station's presence is judged from
 * the TextViews its card shows. Everything runs on the test thread, with StartTest.idle between
 * steps so that queued work can run.
 */
package com.solbetor.finder.screens.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the station maps as the app opens them: puts the device somewhere, opens a screen from a
 * button, taps the map and reads the texts shown.
 */
public final class MapScreens {

    /**
     * Only static members, so the class is never instantiated.
     */
    private MapScreens() {
    }

    /**
     * Grants location, turns location on and sets the fused location to the point.
     */
    public static void placeDevice(double latitude, double longitude) {
        // Grants the permissions on the Robolectric application, switches location mode to high
        // accuracy, and pushes the location through the app's own API client. The app then sees
        // location as allowed, switched on and at the given point.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Only latitude and longitude are set on the location.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationServices.FusedLocationApi.setMockLocation(GBApplication.getInstance().getApiClient(), location);
    }

    /**
     * Takes the location away again: the fused location outlives the test, and other tests begin
     * without one.
     */
    public static void clearDevice() {
        // Uses the same API client as placeDevice.
        LocationServices.FusedLocationApi.setMockLocation(GBApplication.getInstance().getApiClient(), null);
    }

    /**
     * Clicks the view and builds the screen it starts, which must be of the class.
     */
    public static <T extends Activity> T open(Activity from, View button, Class<T> screen) throws InterruptedException {
        button.performClick();
        return started(from, screen);
    }

    /**
     * Near me as the sidebar runs it (item 1), from the home screen.
     */
    public static DynamicMapScreen openNearMe(MainScreen home) throws InterruptedException {
        // Runs the Near me action with no extras, then builds the DynamicMapScreen it starts.
        home.getActionHandler().handleAction(1, null);
        return started(home, DynamicMapScreen.class);
    }

    /**
     * Builds the screen the activity starts next, which must be of the class.
     */
    public static <T extends Activity> T started(Activity from, Class<T> screen) throws InterruptedException {
        // Waits up to 10000 ms, twice the 5000 ms the other tests use. The class is checked before
        // building, so a wrong screen fails as a name mismatch instead of being built.
        Intent next = StartTest.waitForNextActivity(from, 10000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, next).setup().get();
        // The 300 ms idle lets the new screen's start-up work run before callers read it.
        StartTest.idle(300);
        return opened;
    }

    /**
     * Returns the first MapView in the pre-order walk of the decor tree; get(0) throws if the
     * screen has none.
     */
    public static MapView mapView(Activity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), MapView.class, found);
        return (MapView) found.get(0);
    }

    public static GoogleMap map(MapView view) {
        // The one-element array lets the anonymous callback hand the map out, since a captured
        // local must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // map[0] is read as soon as getMapAsync returns, so this relies on onMapReady having run
        // during that call.
        return map[0];
    }

    /**
     * Taps the map where the place is on the screen.
     */
    public static void tap(MapView view, LatLng place) throws InterruptedException {
        // The projection turns the LatLng into pixel coordinates within the map view; the touch is
        // a single ACTION_UP at that point, with down and event times of 0 and no meta state.
        Point point = map(view).getProjection().toScreenLocation(place);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // The 200 ms idle lets a pin click open its card before texts are read.
        StartTest.idle(200);
    }

    /**
     * Taps the place until the screen shows the text, as it does once the place's pin is on the
     * map, or fails.
     */
    public static void tapUntilShown(Activity activity, LatLng place, String text) throws InterruptedException {
        // Keeps tapping for up to 15 s, because a tap hits empty map until the stations reply is
        // drawn. The check runs before each tap, so no tap is sent if the text is already shown;
        // on timeout the error lists the visible texts.
        long end = System.currentTimeMillis() + 15000;
        while (!texts(activity).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + text + " in " + texts(activity));
            }
            tap(mapView(activity), place);
        }
    }

    /**
     * The texts of the visible text views.
     */
    public static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // isShown also requires every ancestor to be visible, so texts in hidden parts of the
            // screen are left out.
            if (view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * The visible text view showing the text.
     */
    public static TextView text(Activity activity, String text) {
        // Returns the first shown TextView whose text matches exactly; callers click its parent as
        // the button. If none is found, the error lists the visible texts.
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (View view : views) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(activity));
    }

    /**
     * Pre-order and depth-first: a matching view is added before any of its descendants, and
     * results are appended to found without clearing it.
     */
    public static void collect(View view, Class<? extends View> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
