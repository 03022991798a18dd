package com.solbetor.finder.screens.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Action 43: a web view fetched by id from the server opens with its URL; an unknown id tells the
 * user the page could not be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void webViewByIdOpensItsUrl() throws Exception {
        MainScreen home = StartTest.startHome();

        home.getViewHelper().dispatchAction(43, null, Collections.singletonMap("webViewId", "2"));
        Intent next = StartTest.waitForNextActivity(home, 5000);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();

        WebView webView = StartTest.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/finder/terms", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unknownWebViewIdShowsTheConnectionError() throws Exception {
        MainScreen home = StartTest.startHome();

        home.getViewHelper().dispatchAction(43, null, Collections.singletonMap("webViewId", "99"));
        StartTest.idle(1500);

        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertNotNull(StartTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The page could not be loaded"));
    }
}
