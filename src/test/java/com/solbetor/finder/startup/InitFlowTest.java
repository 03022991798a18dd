/*
 * Checks that start-up honours a BirthdateRequired flag. A first start to the home screen fills
 * the preference store, and the flag is then written into it. A fresh InitScreen must then open
 * BirthdateScreen before MainScreen. The test plays both sides of the result exchange: it sets the
 * date picker, clicks OK, and hands the result back to InitScreen itself, because Robolectric does
 * not pass results between the activities on its own.
 */
package com.solbetor.finder.startup;

import static com.solbetor.finder.screens.StartTest.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.InitScreen;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.screens.settings.BirthdateScreen;
import com.solbetor.finder.util.storage.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A config that requires a birthdate: start-up asks for it first and goes on once it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class InitFlowTest {

    @Test
    public void aRequiredBirthdateIsAskedForBeforeTheHomeScreen() throws Exception {
        // A full start first, so the stored config exists before it is edited. The home screen is
        // finished because a launch while it runs would only refresh and close.
        StartTest.startHome().finish();
        PreferenceStore config = ((GBApplication) RuntimeEnvironment.getApplication()).getPreferences();
        config.insertValue("BirthdateRequired", -1, true);
        config.commitValues();

        InitScreen init = StartTest.launchInit();
        Intent asked = StartTest.waitForNextActivity(init, 20000);
        assertEquals(BirthdateScreen.class.getName(), asked.getComponent().getClassName());
        BirthdateScreen birthdate = Robolectric.buildActivity(BirthdateScreen.class, asked).setup().get();
        ViewGroup root = (ViewGroup) birthdate.getWindow().getDecorView();
        // DatePicker months are zero-based, so this sets 5 March 1990.
        find(root, DatePicker.class).updateDate(1990, 2, 5);
        // The OK button is found by its text among the root's touchable views.
        for (View button : root.getTouchables()) {
            if (button instanceof Button && "OK".equals(((Button) button).getText().toString())) {
                button.performClick();
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(birthdate).getResultCode());

        // Hands BirthdateScreen's result to InitScreen by hand so that start-up goes on.
        shadowOf(init).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(MainScreen.class.getName(), StartTest.waitForNextActivity(init, 20000).getComponent().getClassName());
        // -1 is the default passed in, so any other value shows a birthdate was saved.
        assertNotEquals(-1L, new Preferences(init).getDateOfBirth(-1L));
    }
}
