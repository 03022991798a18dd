package com.solbetor.finder.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.fragments.HomeSlidesFragment;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.maps.DynamicMapScreen;
import com.solbetor.finder.screens.messages.MessagesScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen from the app's start: the grid or the slides the configuration asks for, and
 * the search field in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void gridShowsTheConfiguredItemsAndOpensTheirScreens() throws Exception {
        MainScreen home = StartTest.startHome();

        // The stand-in's new device has two unopened messages; item 17 opens the messages, not
        // the action 17 of ScreenActionHandler.
        TextView messages = findText(home.getWindow().getDecorView(), "Messages (2)");
        assertNotNull(findText(home.getWindow().getDecorView(), "Near me"));
        messages.performClick();
        Intent next = StartTest.waitForNextActivity(home, 5000);
        assertEquals(MessagesScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void slidesLayoutDrawsTheServerSlides() throws Exception {
        MainScreen home = StartTest.startHome();
        GBApplication.getInstance().getConfig().setValue("HomeLayoutType", 2);

        MainScreen slidesHome = Robolectric.buildActivity(MainScreen.class, home.getIntent()).setup().get();
        StartTest.idle(2000);

        assertTrue(slidesHome.getSupportFragmentManager().findFragmentByTag("HomeSlidesFragment") instanceof HomeSlidesFragment);
        assertNotNull(findText(slidesHome.getWindow().getDecorView(), "Fuel stations near you"));
    }

    @Test
    public void actionBarSearchOpensTheStationsOfThePlace() throws Exception {
        MainScreen home = StartTest.startHome();

        TextView field = home.getSnackbarHelper().getAutoCompleteTextView();
        field.setText("river");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent map = StartTest.waitForNextActivity(home, 5000);

        // Riverton has one station, at 39.8431, -89.5401.
        assertEquals(DynamicMapScreen.class.getName(), map.getComponent().getClassName());
        assertEquals(39.8431, Double.parseDouble(map.getStringExtra("center_latitude")), 1e-6);
        assertEquals(-89.5401, Double.parseDouble(map.getStringExtra("center_longitude")), 1e-6);
    }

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
