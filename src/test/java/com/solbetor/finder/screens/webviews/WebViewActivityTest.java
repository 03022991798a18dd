/*
 * Exercises action 43 dispatched through the home screen's action handler. A known webViewId leads
 * to a WebViewActivity whose WebView is posted to. An unknown id leaves the app on the home screen
 * with an error dialog. The PostingWebView shadow, installed only in the first test through
 * @Config, captures the URL and body given to postUrl, so the request the app built can be decoded
 * with Gson.
 */
package com.solbetor.finder.screens.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Action 43: a web view fetched by id from the server opens with its URL, posted with the app's
 * request when its HttpMethod is 1; an unknown id tells the user the page could not be loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    @Config(shadows = PostingWebView.class)
    public void webViewByIdOpensItsUrl() throws Exception {
        MainScreen home = StartTest.startHome();

        // The id travels as a string in the parameter map, not as an int.
        home.getActionHandler().dispatchAction(43, null, Collections.singletonMap("webViewId", "2"));
        Intent next = StartTest.waitForNextActivity(home, 5000);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();

        // Terms has HttpMethod 1: it is posted with the app's request as JSON.
        PostingWebView webView = Shadow.extract(StartTest.find(page.getWindow().getDecorView(), WebView.class));
        assertEquals("https://example.com/finder/terms", webView.postedUrl);
        JsonObject request = JsonParser.parseString(new String(webView.postedData, StandardCharsets.UTF_8)).getAsJsonObject();
        // The posted body must carry the same device id the flow manager holds.
        assertEquals(GBApplication.getInstance().getFlowManager().getDeviceId(page), request.get("DeviceId").getAsString());
    }

    @Test
    public void unknownWebViewIdShowsTheConnectionError() throws Exception {
        MainScreen home = StartTest.startHome();

        home.getActionHandler().dispatchAction(43, null, Collections.singletonMap("webViewId", "99"));
        // No started activity is awaited here, so a fixed 1.5 s idle lets the failed lookup finish
        // before the checks.
        StartTest.idle(1500);

        // Null means no page was opened.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertNotNull(StartTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The page could not be loaded"));
    }

    /** Robolectric's web view keeps no posted page: this one keeps the last. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }
}
