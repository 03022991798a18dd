/*
 * Helpers for Robolectric tests. They start CongoMobileApiServer and CongoSiteServer, clear SDK
 * singletons by nulling their static instance fields, and register the SDK, waiting for success.
 * They then drive screens by idling the main looper and sleeping in turns, so background tasks get
 * real time to finish. register uses restart, openProfile uses nextActivity, and both polling
 * loops go through idle.
 */
package com.norsarel.conveniencego;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.payatpos.cache.BarcodeImageCache;
import com.norsarel.conveniencego.profile.activities.CongoProfileActivity;
import com.norsarel.conveniencego.profile.activities.ProfileActivity;
import com.norsarel.conveniencego.profile.cards.CardManager;
import com.norsarel.conveniencego.profile.cards.ProfileManager;
import com.norsarel.conveniencego.profile.cards.RewardCardManager;
import com.norsarel.conveniencego.profile.storage.dao.ProfileDatabase;
import com.norsarel.conveniencego.status.ConfigStatusResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CongoMobileApiServer;
import standin.CongoSiteServer;

/**
 * Registers the SDK for SOLBETOR as the app does, against the stand-in servers, and follows the
 * screens it opens. The SDK's process-wide holders outlive a test's application, so register()
 * drops them first: each test starts on its own, empty profile database.
 */
public final class CongoTestSupport {

    private CongoTestSupport() {
    }

    public static void register() throws Exception {
        CongoMobileApiServer.start();
        CongoSiteServer.start();
        // AppController is dropped here as well, so registration builds a fresh one. restart alone
        // leaves the current AppController in place.
        drop(AppController.class);
        restart();
        final AtomicBoolean done = new AtomicBoolean();
        Congo.register(new CongoConfig.CongoConfigBuilder(RuntimeEnvironment.getApplication(), "SOLBETOR", "FINDER")
                .setBackgroundImage(com.MickeyMart.finder.R.drawable.ncr_background)
                .setHeaderImage(com.MickeyMart.finder.R.drawable.ncr_header_overlay)
                .setPumpConfirmationImage(com.MickeyMart.finder.R.drawable.ncr_pump_confirmation_screen_overlay).build(),
                new Congo.RegistrationListener() {
                    public void onFailure(ConfigStatusResult status) {
                    }

                    public void onSuccess(ConfigStatusResult status) {
                        done.set(true);
                    }
                });
        // Waits at most five seconds of real time. On a timeout or a failure register still
        // returns normally, because onFailure does nothing, and the test only notices later.
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            idle(50);
        }
    }

    /** As after a restart of the app: the next profile, card or barcode holder reads the database anew. */
    public static void restart() {
        drop(ProfileDatabase.class);
        drop(ProfileManager.class);
        drop(RewardCardManager.class);
        drop(CardManager.class);
        drop(BarcodeImageCache.class);
    }

    private static void drop(Class<?> holder) {
        try {
            // Each holder must declare a static field named instance. A missing field becomes an
            // IllegalStateException that fails the test.
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            // The null target is allowed because the field is static.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens Feature.PROFILE and follows its loading screen to the profile screen. */
    public static ProfileActivity openProfile() throws Exception {
        // setup runs create, start and resume. The loading screen then starts the next screen by
        // itself.
        Activity loading = Robolectric.buildActivity(CongoProfileActivity.class, Congo.Feature.PROFILE.createIntent()).setup().get();
        // The activity built is always ProfileActivity, whatever class the started intent names.
        return Robolectric.buildActivity(ProfileActivity.class, nextActivity(loading, 15000)).setup().get();
    }

    /** Lets the main looper and the SDK's background tasks run until the activity starts another. */
    public static Intent nextActivity(Activity activity, long timeoutMillis) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each started screen is seen
        // only once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        // Fails the test after the timeout and names the activity that started nothing.
        throw new AssertionError("no screen was started from " + activity.getClass().getName());
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs at least one round, so idle(0) still drains the looper once. idle(50)
        // makes about two rounds of 25 ms sleep.
        do {
            // Runs everything queued on the main looper now. The sleep that follows gives worker
            // threads real time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
    }
}
