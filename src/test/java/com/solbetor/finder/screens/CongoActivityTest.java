package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.norsarel.conveniencego.Congo;
import com.norsarel.conveniencego.appstate.AppController;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.ui.components.NcrButton;
import com.solbetor.finder.util.storage.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FinderApiServer;

/**
 * The pay-at-pump entry: with the app's config loaded from the finder stand-in, CongoActivity
 * registers the SDK for the configured company and shows a button per feature, each opening it.
 */
@RunWith(RobolectricTestRunner.class)
public class CongoActivityTest {

    @Test
    public void registersTheSdkAndEachButtonOpensItsFeature() throws Exception {
        FinderApiServer.start();
        loadConfig();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ActivityController<CongoActivity> controller = Robolectric.buildActivity(CongoActivity.class).setup();
        CongoActivity congo = controller.get();
        List<NcrButton> buttons = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (buttons.isEmpty() && System.currentTimeMillis() < end) {
            StartTest.idle(100);
            collectButtons(congo.getWindow().getDecorView(), buttons);
        }

        AppController sdk = AppController.getInstance();
        assertTrue(sdk.isInitialized());
        assertEquals("SOLBETOR", sdk.getCompanyCode());
        assertEquals("FINDER", sdk.getAppId());
        assertTrue(sdk.getOptionalProfileFields().contains("email"));
        assertEquals(4, buttons.size());
        List<String> opened = new ArrayList<>();
        for (NcrButton button : buttons) {
            button.performClick();
            StartTest.idle(300);
            Intent next = shadowOf(congo).getNextStartedActivity();
            opened.add(next.getAction());
            assertEquals(((Intent) button.getTag()).getComponent(), next.getComponent());
            controller.pause().resume();
        }
        List<String> expected = new ArrayList<>();
        for (Congo.Feature feature : Congo.Feature.values()) {
            expected.add(feature.getAction());
        }
        assertTrue(opened.containsAll(expected));
        assertTrue(!congo.isFinishing());
    }

    /**
     * Puts the SDK settings of the finder stand-in's config (finder-api.json) into the app's
     * config store, where start-up caches them.
     */
    static void loadConfig() {
        PreferenceStore store = GBApplication.getInstance().getPreferences();
        store.insertValue("NcrCompany", -1, "SOLBETOR");
        store.insertValue("NcrAppId", -1, "FINDER");
        store.insertValue("OptionalProfileFields", -1, Arrays.asList("email"));
        store.commitValues();
    }

    private static void collectButtons(View view, List<NcrButton> buttons) {
        if (view instanceof NcrButton) {
            buttons.add((NcrButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
