/*
 * Shows the rollback-discount summary for the current receipt. The street price is drawn as digit
 * images. The line items are then listed one at a time while spinner animations run. When the
 * countdown ends, the spinners stop and show the customer's price and total savings. onCreate
 * reads the LineItemSummary from app, draws the street price, starts a CountDownTimer whose ticks
 * call showNextItem and whose finish calls showSavingsDigits, and then starts the four
 * AnimationDrawables. The fields animationStep, discountNames and discountAmounts carry state from
 * tick to tick. Leaving goes to ReceiptView and finishes this activity.
 */
package com.norsarel.conveniencego.pap.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.receipt.LineItemSummary;
import com.norsarel.conveniencego.analytics.TrackingTypes;

public class RollbackDiscountActivity extends BaseActivity {

    LineItemSummary receipt;
    ImageView wideRollbackImage;
    AnimationDrawable wideRollbackAnimation;
    TextView discountAmountView;
    TextView discountNamesView;
    /**
     * Index of the next line item to show. onCreate sets it to 0, and showNextItem increments it
     * after each item.
     */
    int animationStep;
    /**
     * Accumulated text for discountNamesView, one description per line, grown by showNextItem.
     */
    String discountNames;
    String discountAmounts;
    ImageView rollback1Image;
    ImageView rollback2Image;
    ImageView rollback3Image;
    private AnimationDrawable rollback1Animation;
    private AnimationDrawable rollback2Animation;
    private AnimationDrawable rollback3Animation;
    /**
     * Set true only in the timer's onFinish. The continue button reads it to tag its tracking
     * event as finished or skipped.
     */
    boolean animationFinished;
    private final String logTag = RollbackDiscountActivity.class.getSimpleName();
    /**
     * Fetched in onCreate and fetched again in onResume.
     */
    private DiagnosticLogger logger;
    TextView totalSavingsView;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the app is not initialized, onCreate returns before the layout, views, timer or
        // animations are set up.
        if (!app.isInitialized()) {
            return;
        }
        logger = DiagnosticLogger.getInstance();
        setContentView(R.layout.rollback_discount);

        // Stays false until the countdown ends, so a press of the continue button during the
        // animation is reported as skipped.
        animationFinished = false;

        discountNamesView = (TextView) findViewById(R.id.discount_names_textView);
        discountAmountView = (TextView) findViewById(R.id.discount_amount_textView);
        totalSavingsView = (TextView) findViewById(R.id.totalsavings_textView4);
        // Left empty until onFinish fills it with the total savings.
        totalSavingsView.setText("");

        Button returnButton = (Button) findViewById(R.id.continue_receipt_button);
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Navigation starts first, and the tracking event is sent afterwards in the same
                // click.
                returnToReceipt();
                if (animationFinished) {
                    statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.SEE_RECEIPT_ROLLBACK,
                            "Rollback Animation finished", 0l);
                } else {
                    statsTracker.sendEvent(TrackingTypes.Category.USER_ACTION, TrackingTypes.Event.SEE_RECEIPT_ROLLBACK,
                            "Rollback Animation skipped", 0l);
                }
            }
        });

        // The receipt is read here and again by showNextItem and showSavingsDigits, so all three
        // work on the same summary.
        this.receipt = app.getLineItemSummary();

        // Formats to three decimals so the digit slots line up: 3.459 gives "3.459", and
        // showStreetPriceDigits reads indexes 0, 2, 3 and 4, skipping the point at index 1. A price of
        // 10 or more puts '.' at index 2. parseInt then throws, and the catch leaves the remaining
        // images unchanged.
        showStreetPriceDigits(String.format("%1$,.3f", receipt.getStreetPrice().getAmount()));
        this.animationStep = 0;
        this.discountNames = "";
        this.discountAmounts = "";
        // One second per line item: 3 items give 3000 ms at 1000 ms ticks. Each tick
        // calls showNextItem, which indexes line items by animationStep with no bound check, so
        // ticks must not outnumber items.
        long discountAnimationTimer = 1000l * this.receipt.getLineItems().size();
        long tickTimer = 1000l;
        // Ticks fill in the item list, and onFinish draws the final price. The customer's price
        // and total savings therefore appear only after the item list has played out.
        new CountDownTimer(discountAnimationTimer, tickTimer) {

            public void onTick(long millisUntilFinished) {
                showNextItem();

            }

            public void onFinish() {
                // The digits are drawn before animationFinished is set.
                showSavingsDigits();
                animationFinished = true;
            }

        }.start();

        //set up animations
        wideRollbackImage = (ImageView) findViewById(R.id.wideRollback_imageView);
        // setBackgroundResource with the rollback animation resource makes getBackground return
        // the AnimationDrawable cast below. The isRunning check avoids restarting a drawable that
        // is already running.
        wideRollbackImage.setBackgroundResource(R.drawable.rollback_wide_animation);
        wideRollbackAnimation = (AnimationDrawable) wideRollbackImage.getBackground();
        if (!wideRollbackAnimation.isRunning()) {
            wideRollbackAnimation.start();
        }

        rollback1Image = (ImageView) findViewById(R.id.rollback1_imageview);
        // The three narrow slots use the same pattern with the narrow animation resource.
        // showSavingsDigits later stops these and puts fixed digits in their place.
        rollback1Image.setBackgroundResource(R.drawable.rollback_normal_animation);
        rollback1Animation = (AnimationDrawable) rollback1Image.getBackground();
        if (!rollback1Animation.isRunning()) {
            rollback1Animation.start();
        }

        rollback2Image = (ImageView) findViewById(R.id.rollback2_imageview);
        rollback2Image.setBackgroundResource(R.drawable.rollback_normal_animation);
        rollback2Animation = (AnimationDrawable) rollback2Image.getBackground();
        if (!rollback2Animation.isRunning()) {
            rollback2Animation.start();
        }

        rollback3Image = (ImageView) findViewById(R.id.rollback3_imageview);
        rollback3Image.setBackgroundResource(R.drawable.rollback_normal_animation);
        rollback3Animation = (AnimationDrawable) rollback3Image.getBackground();
        if (!rollback3Animation.isRunning()) {
            rollback3Animation.start();
        }

    }


    protected void onStart() {
        super.onStart();
        if (!app.isInitialized()) {
            return;
        }
        // The screen view is sent only when onStart gets past the initialization guard.
        statsTracker.sendView(TrackingTypes.ScreenName.ROLLBACK_SUMMARY);
    }

    /**
     * Appends the item at animationStep to both text columns and advances the step. For example,
     * after items "Milk" at 0.5 and "Gas" at 1234.5, the amounts text reads "$0.50\n$1,234.50\n"
     * in an English locale, because "%1$,.2f" adds grouping separators and two decimals.
     */
    private void showNextItem() {
        LineItemSummary.LineItem item = receipt.getLineItems().get(this.animationStep);

        this.discountNames = this.discountNames + item.getDescription() + "\n";
        discountNamesView.setText(this.discountNames);

        this.discountAmounts = this.discountAmounts + "$" + String.format("%1$,.2f", item.getDiscountAmount()) + "\n";
        discountAmountView.setText(this.discountAmounts);
        this.animationStep++;
    }

    /**
     * Sets the savings text and stops all four animations so that fixed digit images replace the
     * spinning ones. It then reads yourPrice in the street-price slot layout: index 0 goes to the
     * wide image, indexes 2 and 3 go to the narrow images, and index 4 picks the last slot. For
     * example, "3.499" shows 3, 4, 9 and the small 9, while "3.49" shows 3, 4, 9 and a blank.
     */
    private void showSavingsDigits() {

        totalSavingsView.setText(getString(R.string.congo_your_total_save, receipt.getTotalSavings()));

        String yourPrice = receipt.getYourPrice();
        // A non-digit at a read index makes parseInt throw. The catch logs it, the animations are
        // already stopped, and the slots not yet reached keep their current images.
        try {
            wideRollbackAnimation.stop();
            rollback1Animation.stop();
            rollback2Animation.stop();
            rollback3Animation.stop();

            int number1 = 0;
            if ((yourPrice != null) && (yourPrice.length() > 1)) {
                char c = yourPrice.charAt(0);
                String s = "" + c;
                number1 = Integer.parseInt(s);
            }
            wideRollbackImage.setImageResource(getWideDigitResource(number1));

            int number2 = 0;
            if ((yourPrice != null) && (yourPrice.length() > 2)) {
                char c = yourPrice.charAt(2);
                String s = "" + c;
                number2 = Integer.parseInt(s);
            }
            rollback1Image.setImageResource(getNarrowDigitResource(number2));

            int number3 = 0;
            if ((yourPrice != null) && (yourPrice.length() > 3)) {
                char c = yourPrice.charAt(3);
                String s = "" + c;
                number3 = Integer.parseInt(s);
            }
            rollback2Image.setImageResource(getNarrowDigitResource(number3));

            // The last slot has only two images. It shows the small 9 when index 4 is '9', and
            // blank for every other character or for a shorter string.
            if ((yourPrice != null) && (yourPrice.length() > 4) && (yourPrice.charAt(4) == '9')) {
                rollback3Image.setImageResource(R.drawable.very_narrow_spinner_number_9);
                logger.debug(logTag, "Set your price image 3 to 9");
            } else {
                rollback3Image.setImageResource(R.drawable.narrow_spinner_number_blank);
                logger.debug(logTag, "Set your price image 3 to blank");
            }
        } catch (Exception e) {
            logger.info(logTag, "Error", e);
        }
    }

    /**
     * Maps 0 to 9 onto narrow digit drawables. Every other value, negatives included, falls to the
     * 0 image, so the initial 0 is never returned.
     */
    private int getNarrowDigitResource(int number) {
        int resourceId = 0;
        switch (number) {
            case 0:
                resourceId = R.drawable.narrow_spinner_number_0;
                break;
            case 1:
                resourceId = R.drawable.narrow_spinner_number_1;
                break;
            case 2:
                resourceId = R.drawable.narrow_spinner_number_2;
                break;
            case 3:
                resourceId = R.drawable.narrow_spinner_number_3;
                break;
            case 4:
                resourceId = R.drawable.narrow_spinner_number_4;
                break;
            case 5:
                resourceId = R.drawable.narrow_spinner_number_5;
                break;
            case 6:
                resourceId = R.drawable.narrow_spinner_number_6;
                break;
            case 7:
                resourceId = R.drawable.narrow_spinner_number_7;
                break;
            case 8:
                resourceId = R.drawable.narrow_spinner_number_8;
                break;
            case 9:
                resourceId = R.drawable.narrow_spinner_number_9;
                break;
            default:
                resourceId = R.drawable.narrow_spinner_number_0;
                break;
        }
        return resourceId;
    }

    /**
     * Wide counterpart of getNarrowDigitResource, with the same mapping and the same fallback to
     * the 0 image.
     */
    private int getWideDigitResource(int number) {
        int resourceId = 0;
        switch (number) {
            case 0:
                resourceId = R.drawable.wide_spinner_number_0;
                break;
            case 1:
                resourceId = R.drawable.wide_spinner_number_1;
                break;
            case 2:
                resourceId = R.drawable.wide_spinner_number_2;
                break;
            case 3:
                resourceId = R.drawable.wide_spinner_number_3;
                break;
            case 4:
                resourceId = R.drawable.wide_spinner_number_4;
                break;
            case 5:
                resourceId = R.drawable.wide_spinner_number_5;
                break;
            case 6:
                resourceId = R.drawable.wide_spinner_number_6;
                break;
            case 7:
                resourceId = R.drawable.wide_spinner_number_7;
                break;
            case 8:
                resourceId = R.drawable.wide_spinner_number_8;
                break;
            case 9:
                resourceId = R.drawable.wide_spinner_number_9;
                break;
            default:
                resourceId = R.drawable.wide_spinner_number_0;
                break;
        }
        return resourceId;
    }

    /**
     * Uses the same slot layout as showSavingsDigits, but targets the street_price image views,
     * which are looked up here instead of being held in fields.
     */
    private void showStreetPriceDigits(String pPrice) {
        try {
            ImageView wideNumber = (ImageView) findViewById(R.id.street_price_imageView1);

            int number1 = 0;
            if ((pPrice != null) && (pPrice.length() > 1)) {
                char c = pPrice.charAt(0);
                String s = "" + c;
                number1 = Integer.parseInt(s);
            }
            wideNumber.setImageResource(getWideDigitResource(number1));

            ImageView narrowNumber1 = (ImageView) findViewById(R.id.street_price_imageView2);

            int number2 = 0;
            if ((pPrice != null) && (pPrice.length() > 2)) {
                char c = pPrice.charAt(2);
                String s = "" + c;
                number2 = Integer.parseInt(s);
            }
            narrowNumber1.setImageResource(getNarrowDigitResource(number2));

            ImageView narrowNumber2 = (ImageView) findViewById(R.id.street_price_imageView3);

            int number3 = 0;
            if ((pPrice != null) && (pPrice.length() > 3)) {
                char c = pPrice.charAt(3);
                String s = "" + c;
                number3 = Integer.parseInt(s);
            }
            narrowNumber2.setImageResource(getNarrowDigitResource(number3));

            ImageView verySmallNarrowNumber = (ImageView) findViewById(R.id.street_price_imageView4);
            // Any character other than '0' at index 4 selects the small 9 image. A '0' or a string
            // of four characters or fewer selects blank.
            if ((pPrice.length() > 4) && (pPrice.charAt(4) != '0')) {
                verySmallNarrowNumber.setImageResource(R.drawable.very_narrow_spinner_number_9);
            } else {
                verySmallNarrowNumber.setImageResource(R.drawable.narrow_spinner_number_blank);
            }
        } catch (Exception e) {
            logger.info(logTag, "Error", e);
        }
    }

    public void onResume() {
        super.onResume();
        // The logger is fetched again each time the activity resumes.
        logger = DiagnosticLogger.getInstance();
    }

    /**
     * Finishing after starting ReceiptView removes this screen from the back stack.
     */
    public void returnToReceipt() {
        Intent intent = new Intent(this, ReceiptView.class);
        startActivity(intent);
        finish();
    }


}
