package com.solbetor.finder.screens.deals;

import static org.junit.Assert.assertEquals;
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
import com.google.gson.GsonBuilder;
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

import java.util.ArrayList;
import java.util.List;

/**
 * A coupon of the promotions search, shown at the till: its barcode image from the server, the
 * countdown of its display time and the cashier warning.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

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
        Coupon coupon = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(
                JsonParser.parseString(answers.get(0).getRawResponse()).getAsJsonObject()
                        .getAsJsonObject("Payload").getAsJsonArray("Coupons").get(0), Coupon.class);

        BarcodeScreen screen = Robolectric.buildActivity(BarcodeScreen.class,
                new Intent(home, BarcodeScreen.class).putExtra("deal", coupon)).setup().get();
        StartTest.idle(2000);

        List<View> views = new ArrayList<>();
        visible(screen.getWindow().getDecorView(), views);
        // The barcode the server drew from the coupon's code, shown once it has come
        assertTrue(views.stream().anyMatch(v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() > 100));
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        // 120 display minutes, counting down
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("119:5\\d")));
        assertTrue(texts.toString(), texts.contains("CUSTOMER: READ 5-DIGIT PLU# TO CASHIER TO REDEEM OFFER."));
        assertTrue(texts.toString(), texts.contains(coupon.getTitle()));
        assertTrue(!screen.isFinishing());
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
}
