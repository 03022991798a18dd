package com.solbetor.finder.screens.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.PromotionsListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.listeners.ResponseListener2;
import com.solbetor.finder.promotions.PromotionsSearchCall;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A coupon of the promotions search, shown at the till: its barcode image from the server, the
 * countdown of its display time and the cashier warning; a coupon without a UPC shows its lookup
 * code; a coupon the server refuses closes with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    @Test
    public void couponShowsItsBarcodeWithCountdownAndCashierWarning() throws Exception {
        MainScreen home = StartTest.startHome();
        final List<BaseResponse<?>> answers = new ArrayList<>();
        new PromotionsSearchCall(home, new ResponseListener2() {
            public void onSuccess(int id, BaseResponse<? extends BasePayload> response) { answers.add(response); }
            public void onFailure(int id, BaseResponse<? extends BasePayload> response) { answers.add(response); }
            public void onInvalidRequestHash(int id, BaseResponse<? extends BasePayload> response,
                    BaseQuery<? extends BasePayload, ? extends BaseRequest> query) { }
            public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
        }, new PromotionsListRequest()).start();
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            StartTest.idle(50);
        }
        assertEquals(1, answers.get(0).getResponseCode());
        BarcodeScreen screen = open(home, JsonParser.parseString(answers.get(0).getRawResponse()).getAsJsonObject()
                .getAsJsonObject("Payload").getAsJsonArray("Coupons").get(0));

        List<View> views = visible(screen);
        // The barcode the server drew from the coupon's code, shown once it has come
        assertTrue(views.stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() > 100));
        List<String> texts = texts(views);
        // 120 display minutes, counting down
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("119:5\\d")));
        assertTrue(texts.toString(), texts.contains("CASHIER: SCAN OR KEY IN BEFORE THE TIMER RUNS OUT."));
        assertTrue(texts.toString(), texts.contains("CUSTOMER: READ 5-DIGIT PLU# TO CASHIER TO REDEEM OFFER."));
        assertTrue(texts.toString(), texts.contains("Free coffee with a fill-up"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void couponWithoutUpcShowsItsLookupCode() throws Exception {
        BarcodeScreen screen = open(StartTest.startHome(), JsonParser.parseString("{\"Id\": 203, \"Title\": \"Free air and water\","
                + " \"CampaignGuid\": \"c0ffee00-0000-4000-8000-000000000004\", \"UpcCode\": \"\", \"LookupCode\": \"4321\", \"DisplayTime\": 5}"));

        List<String> texts = texts(visible(screen));
        assertTrue(texts.toString(), texts.contains("PLU# 4321"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("4:5\\d")));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedCouponClosesWithTheServerMessage() throws Exception {
        BarcodeScreen screen = open(StartTest.startHome(), JsonParser.parseString(
                "{\"Id\": 999, \"Title\": \"Expired\", \"UpcCode\": \"99999999\", \"LookupCode\": \"EX999\", \"DisplayTime\": 5}"));

        assertTrue(screen.isFinishing());
        assertEquals("There is no such coupon.", ShadowToast.getTextOfLatestToast());
    }

    private static BarcodeScreen open(MainScreen home, JsonElement coupon) throws InterruptedException {
        BarcodeScreen screen = Robolectric.buildActivity(BarcodeScreen.class,
                new Intent(home, BarcodeScreen.class).putExtra("deal", GSON.fromJson(coupon, Coupon.class))).setup().get();
        StartTest.idle(2000);
        return screen;
    }

    private static List<View> visible(BarcodeScreen screen) {
        List<View> views = new ArrayList<>();
        visible(screen.getWindow().getDecorView(), views);
        return views;
    }

    private static void visible(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    visible(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
    }

    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
