package com.solbetor.finder.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbetor.finder.screens.home.MainScreen;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.FinderApiServer;

/**
 * The start: the launcher activity runs start-up against the finder API stand-in and hands over to
 * the home screen. README's start command runs this class alone; it saves target/start-screen.png
 * and prints the screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startupReachesTheHomeScreen() throws Exception {
        report(startHome());
    }

    /**
     * Starts the finder stand-in, launches InitScreen and builds the screen it hands over to, which
     * must be the home screen. Other tests begin their jobs from here.
     */
    public static MainScreen startHome() throws Exception {
        FinderApiServer.start();
        Activity init = launchInit();
        Intent next = waitForNextActivity(init, 20000);

        assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
        MainScreen home = Robolectric.buildActivity(MainScreen.class, next).setup().get();
        idle(1000);
        return home;
    }

    /**
     * Launches InitScreen as a new start of the app. Static state outlives a test in this JVM, so
     * the home screen an earlier test left open is taken as closed, and screens it left listening
     * for events are dropped with the event bus.
     */
    public static InitScreen launchInit() {
        MainScreen.isRunning = false;
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        return Robolectric.buildActivity(InitScreen.class).setup().get();
    }

    /** The body of the last request that the server of answerInsteadOfStandIn answered. */
    public static volatile String answeredRequest;

    /**
     * Stops the finder stand-in and puts in its place a server that answers only the given path,
     * always with the given body. The test stops it and starts the stand-in again.
     */
    public static HttpServer answerInsteadOfStandIn(String path, String body) throws IOException {
        FinderApiServer.stop();
        answeredRequest = null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", FinderApiServer.PORT), 0);
        server.createContext(path, exchange -> {
            answeredRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Lets the main looper and the start-up threads run until the activity starts another one. */
    public static Intent waitForNextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen was started from " + activity.getClass().getName());
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Saves the screen as target/start-screen.png and prints its class and visible texts. */
    public static void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Texts: " + texts);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The first view under the given one that shows exactly this text. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the given type under the given one. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
