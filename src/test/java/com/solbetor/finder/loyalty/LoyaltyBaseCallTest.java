/*
 * Runs the loyalty login, account-details and logout queries in order against the server and
 * checks the state each one leaves. The card number goes into shared preferences and the password
 * through PasswordHelper before any call, because the login reads both. The first login uses a
 * wrong password, so the refused case is seen before the accepted one. Each call goes through run,
 * which takes the first answer from success and failure alike, so the response code, not the
 * callback, tells the outcomes apart.
 */
package com.solbetor.finder.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.helpers.PasswordHelper;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing in to the loyalty programme with the stored card number and password, and out again:
 * the session's signed-in state and the stored points and discount follow the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyBaseCallTest {

    /**
     * Cleared by each run; both success and failure append here.
     */
    private final List<BaseResponse<?>> answers = new ArrayList<>();

    @Test
    public void signInStoresPointsAndDiscountAndSignOutClearsThem() throws Exception {
        MainScreen home = StartTest.startHome();
        SharedPreferences prefs = home.getSharedPreferences("finder_preferences", Context.MODE_PRIVATE);
        prefs.edit().putString("AccountNumber", "6001000000001").commit();

        // A wrong password is refused
        PasswordHelper.savePassword("9999", home);
        // Response code 2 is the refusal, and it leaves the flow manager signed out.
        assertEquals(2, run(new LoyaltyLoginCall(home, listener())).getResponseCode());
        assertFalse(GBApplication.getInstance().getFlowManager().loyaltyLoggedIn);

        PasswordHelper.savePassword("1234", home);
        // Code 1 is success; the points and discount are then written to the same preferences
        // file.
        assertEquals(1, run(new LoyaltyLoginCall(home, listener())).getResponseCode());
        assertTrue(GBApplication.getInstance().getFlowManager().loyaltyLoggedIn);
        assertEquals("1250", prefs.getString("PointsBalance", null));
        // Compared with a small tolerance because the discount is stored as a float.
        assertEquals(0.05f, prefs.getFloat("PerGallonDiscount", 0), 0.0001f);
        // The account details asked for at start-up while signed in
        assertEquals(1, run(new LoyaltyAccountDetailsCall(home, listener())).getResponseCode());
        assertTrue(home.isLoggedIn());

        // Logout must come last, since it clears what login stored.
        assertEquals(1, run(new LoyaltyLogoutCall(home, listener())).getResponseCode());
        assertFalse(home.isLoggedIn());
        // Sign-out writes an empty points string and a discount of -1 rather than deleting the
        // keys; deleted keys would read as the defaults here, null and 0.
        assertEquals("", prefs.getString("PointsBalance", null));
        assertEquals(-1f, prefs.getFloat("PerGallonDiscount", 0), 0.0001f);
    }

    private BaseResponse<?> run(BaseQuery<?, ?> call) throws InterruptedException {
        answers.clear();
        call.start();
        // Waits up to 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            StartTest.idle(50);
        }
        // If nothing arrived this throws IndexOutOfBoundsException, which fails the test.
        return answers.get(0);
    }

    private ResponseListener listener() {
        return new ResponseListener() {
            public void onSuccess(int id, BaseResponse<? extends BasePayload> response) { answers.add(response); }
            public void onFailure(int id, BaseResponse<? extends BasePayload> response) { answers.add(response); }
            // An invalid hash adds nothing, so run would wait out its rounds and then throw.
            public void onInvalidRequestHash(int id, BaseResponse<? extends BasePayload> response,
                    BaseQuery<? extends BasePayload, ? extends BaseRequest> query) { }
            // A new main-looper handler for each call, so callbacks run on the thread the test
            // idles.
            public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
        };
    }
}
