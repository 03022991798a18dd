/*
 * Covers BarcodeScreen, the coupon shown at the till, against the local finder API server. The
 * first test goes the whole way from the home's Deals text, through the promotions list dialog, to
 * the screen. The other tests build the screen straight from a coupon parsed from JSON. visible
 * and texts flatten the shown view tree, so the assertions can match texts and images regardless
 * of layout.
 */
package com.solbetor.finder.screens.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.screens.StartTest;
import com.solbetor.finder.screens.home.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The home's deals entry lists the promotions search; a coupon picked there is shown at the till: its barcode image from the server, the
 * countdown of its display time and the cashier warning; a coupon without a UPC shows its lookup
 * code; a coupon the server refuses closes with the server's message.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScreenTest {

    /**
     * With UPPER_CAMEL_CASE, Gson expects each JSON key to be the field name with a capital first
     * letter. A field named upcCode, for example, would read the key UpcCode, which is why the
     * JSON below uses capitalised keys.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    @Test
    public void dealsEntryListsThePromotionsAndAPickedCouponShowsItsBarcode() throws Exception {
        MainScreen home = StartTest.startHome();
        StartTest.findText(home.getWindow().getDecorView(), "Deals").performClick();
        ListView list = null;
        // The list dialog fills in once the promotions search has answered. This waits up to about
        // 100 rounds for both the list and its adapter, reading the latest dialog as a
        // MaterialDialog each time.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null); i++) {
            StartTest.idle(50);
            list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's toString is taken as the title shown in the list.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        // The stand-in's coupons, then its deal
        assertEquals(List.of("Free coffee with a fill-up", "2 dollars off a car wash", "Free air and water",
                "Double points on premium fuel"), titles);
        // performItemClick with the view for position 0 picks the first coupon, the free coffee.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent barcode = StartTest.waitForNextActivity(home, 5000);
        BarcodeScreen screen = Robolectric.buildActivity(BarcodeScreen.class, barcode).setup().get();
        // Two seconds give the barcode image request time to answer.
        StartTest.idle(2000);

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
        // With an empty UpcCode, the screen shows the lookup code with a PLU# prefix instead of a
        // barcode.
        assertTrue(texts.toString(), texts.contains("PLU# 4321"));
        // DisplayTime 5 starts the timer at 5:00, which reads 4:5x after the two seconds open()
        // idles.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("4:5\\d")));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedCouponClosesWithTheServerMessage() throws Exception {
        BarcodeScreen screen = open(StartTest.startHome(), JsonParser.parseString(
                "{\"Id\": 999, \"Title\": \"Expired\", \"UpcCode\": \"99999999\", \"LookupCode\": \"EX999\", \"DisplayTime\": 5}"));

        // The server refuses coupon 999, so the screen finishes and the toast carries the server's
        // own message.
        assertTrue(screen.isFinishing());
        assertEquals("There is no such coupon.", ShadowToast.getTextOfLatestToast());
    }

    private static BarcodeScreen open(MainScreen home, JsonElement coupon) throws InterruptedException {
        // The parsed Coupon goes in as the "deal" extra, and open() idles two seconds so the
        // screen's server call can finish.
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
        // A hidden view cuts off its subtree. Unlike StartTest's text walk, this keeps the views
        // themselves, including TextViews whose text is empty.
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
            // Every visible TextView counts, so empty strings can appear in the list.
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
