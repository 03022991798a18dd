/*
 * Shows a coupon passed in the "deal" extra as a redeemable screen: a title, either a
 * server-rendered barcode image or an enlarged PLU lookup code, cashier and customer notes, an
 * optional loyalty button, and, when the coupon has a display time, a minutes:seconds countdown.
 * prepareData reads the coupon and builds the handler that closes the screen. buildContent then
 * lays out the views, choosing portrait or landscape containers from the orientation. Layout
 * starts a RedeemCouponBarcodeCall tagged 4 for a barcode image or 2 for a PLU-only redemption,
 * and onSuccess and onFailure route on that tag. A successful response runs
 * showBarcodeAndStartTimer, which reveals the image and starts the CountdownThread; when the
 * countdown ends, the thread messages timerHandler and the activity finishes.
 */
package com.solbetor.finder.screens.deals;

import StyledViewObjects.StyledLinearLayout;
import StyledViewObjects.StyledRelativeLayout;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.promotions.Coupon;
import com.solbetor.finder.entities.queries.requests.RedeemCouponGetBarcodeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BarcodeImagePayload;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.BarcodeImageResponse;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.models.map.events.EmptyHolderThree;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.StandardButton;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.ScreenUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.images.ImageCache;
import com.solbetor.finder.promotions.RedeemCouponBarcodeCall;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

/**
 * Activity that also receives the barcode call's results as its ResponseListener; tags 2 and 4
 * tell the two request kinds apart.
 */
public class BarcodeScreen extends StandardActivity implements ResponseListener {
    private StyledLinearLayout mainLayout;
    private StyledLinearLayout bottomLayout;
    private StandardTextView counterView;
    private StandardTextView pluView;
    private StandardButton loyaltyButton;
    /**
     * Set from the "deal" extra in prepareData; almost every layout method dereferences it, so
     * building content depends on that extra being present.
     */
    private Coupon coupon = null;
    private ImageView barcodeImage;
    /**
     * Cache key for the barcode bitmap, built in buildBarcodeKey from the UPC code, the app's
     * cache suffix and the UPC type.
     */
    private String barcodeKey;
    /**
     * Set once the code has been shown; loadBarcodeImage reads the cache only when it is true, and
     * needsPluRequest skips the PLU request when it is true.
     */
    private boolean barcodeLoaded = false;
    private boolean isPortrait;
    private StyledLinearLayout landscapeLayout;
    private StyledRelativeLayout topLayout;
    /**
     * Current countdown thread; each thread compares itself with this field on every loop pass, so
     * reassigning it retires the older thread.
     */
    private CountdownThread countdownThread = null;
    private Handler timerHandler;
    /**
     * -1 as an ARGB color int is opaque white; these private static colors are only read in this
     * class, so they stay white.
     */
    private static int warningBackground = -1;
    private static int defaultBackground = -1;
    /**
     * Becomes true only in showBarcodeAndStartTimer and is never cleared here; it prevents a
     * second start of the thread and decides whether the image and counter start hidden.
     */
    private boolean timerRunning = false;
    /**
     * Margin above each warning view; applyDimension of 0 dp gives 0 px at any density.
     */
    private int warningMargin;
    /**
     * Last remaining time written by the countdown thread and read by its posted UI runnable; -1
     * means no value yet, which turns off the clock-change test on the first pass.
     */
    private int remainingMinutes = -1;
    private int remainingSeconds = -1;
    /**
     * Wall-clock end of the countdown, set in showBarcodeAndStartTimer and zeroed by the thread
     * when it sees the remaining time go up.
     */
    private long countdownEndMillis;

    @Override
    protected boolean usesScreenLayout() {
        return false;
    }

    @Override
    protected void buildContent(Bundle bundle) {
        // readOrientation must run before the layout methods, which all branch on isPortrait;
        // createPluView must come before buildBarcodeLayout because preparePluCode resizes pluView
        // before addPluView adds it.
        ScreenUtils.setupScreen(this);
        readOrientation();
        createMainLayout();
        createPluView();
        buildBarcodeLayout();
        dismissDialog();
    }

    @Override
    protected void prepareData(Bundle bundle) {
        // Created before the coupon check so the countdown thread has a handler; a message whose
        // "result" is true marks the back action confirmed and closes the screen, which is how an
        // expired countdown ends the activity.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.getData().getBoolean("result")) {
                    backConfirmed = true;
                    finish();
                }
            }
        };
        // Without a "deal" extra, coupon stays null and no countdown thread is made.
        if (bundle != null && bundle.getSerializable("deal") != null) {
            setHandler(new Handler());
            warningMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));

            coupon = (Coupon) bundle.getSerializable("deal");
            if (coupon != null && coupon.getDisplayTime() > 0) {
                countdownThread = new CountdownThread(timerHandler);
                computeCountdownEnd();
            }
        }
    }

    /**
     * Adds the display time, in minutes, to the current time: a 5-minute coupon ends 300000 ms
     * from now.
     */
    private long computeCountdownEnd() {
        return Calendar.getInstance().getTimeInMillis() + (coupon.getDisplayTime() * 60000L);
    }

    private void readOrientation() {
        // isPortrait is set only here, so the layout follows the orientation at the time content
        // is built.
        isPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void createMainLayout() {
        // Lets these layouts run their own onDraw, which a ViewGroup skips by default.
        rootLayout.setWillNotDraw(false);
        scrollView.setBackgroundColor(defaultBackground);
        mainLayout = ViewFactory.createLayout(false, "barcode_super", brandId, scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), Gravity.CENTER_HORIZONTAL, this);
        mainLayout.setWillNotDraw(false);
    }

    private void createPluView() {
        // Made early because both the PLU branch and addPluView configure this same view.
        pluView = new StandardTextView("plu2", brandId, this);
    }

    /**
     * The order matters. The landscape container is made before anything is added to it, and
     * bottomLayout is made in createBottomLayout before the counter and warnings go into it.
     */
    private void buildBarcodeLayout() {

        addTitle();
        createLandscapeLayout();
        // A coupon with a UPC code gets a barcode image; otherwise it is redeemed by its PLU
        // lookup code.
        if (hasBarcodeCode())
            addBarcodeSection();
        else preparePluCode();

        addPluView();
        createBottomLayout();
        // The counter and its thread exist only for coupons with a positive display time.
        if (hasDisplayTime()) {
            addCounterView();
            restartCountdown();
        }
        addCashierWarning();
        addCustomerWarning();
        addLoyaltyButton();
    }

    private void addTitle() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        StandardTextView view = new StandardTextView("title", brandId, this);
        view.setGravity(Gravity.CENTER);
        view.setDefaultText(coupon.getTitle());
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // 10 dp of padding on each side, converted to pixels by the display density: at density
        // 2.0 each side gets 20 px.
        view.setPadding((int) (10 * displayMetrics.density), (int) (10 * displayMetrics.density), (int) (10 * displayMetrics.density), (int) (10 * displayMetrics.density));
        mainLayout.addView(view, params);
    }

    private void createLandscapeLayout() {
        // In landscape with a countdown, the barcode area and the bottom area are grouped in this
        // container; in every other case they go straight into mainLayout.
        if (!isPortrait && hasDisplayTime()) {
            landscapeLayout = ViewFactory.createLayout(true, "landscape", brandId, mainLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT), this);
            landscapeLayout.setGravity(Gravity.CENTER);
            landscapeLayout.setBackgroundColor(Color.BLACK);
        }
    }

    private void addBarcodeSection() {
        dismissDialog();
        mainLayout.setBackgroundColor(defaultBackground);
        createTopLayout();
        addTopLayout();
        createBarcodeImage();

        buildBarcodeKey(coupon);

        // hideBarcodeImage must follow the load: on a cache hit showBarcodeAndStartTimer has
        // already set timerRunning, so the image stays visible; otherwise it stays invisible until
        // the response arrives.
        loadBarcodeImage();
        hideBarcodeImage();
        addBarcodeImage();

    }

    private boolean hasBarcodeCode() {
        // A null UPC code and an empty one both count as having no barcode.
        return coupon.getUpcCode() != null && coupon.getUpcCode().length() > 0;
    }

    private void createTopLayout() {
        topLayout = new StyledRelativeLayout("barcodescreentop", this);
        topLayout.setGravity(Gravity.CENTER);
    }

    private void addTopLayout() {
        LinearLayout baseLayout;
        LinearLayout.LayoutParams params;
        // This uses the same test as createLandscapeLayout, so landscapeLayout exists on this branch.
        if (!isPortrait && coupon.getDisplayTime() > 0) {
            baseLayout = landscapeLayout;
            // Weight 1 here, set against the bottom layout's weight of 1 or 2, decides how the
            // landscape container divides its space.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        } else {
            baseLayout = mainLayout;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        baseLayout.addView(topLayout, params);
    }

    private void createBarcodeImage() {
        // 20 dp of white padding around the barcode, for example 60 px at density 3.
        int padding = (int) (20 * displayMetrics.density);
        barcodeImage = new ImageView(this);
        barcodeImage.setPadding(padding, padding, padding, padding);
        barcodeImage.setBackgroundColor(Color.WHITE);
    }

    private void buildBarcodeKey(Coupon coupon) {
        // Including the UPC type and the cache suffix keeps images for the same code apart when
        // the type or suffix differs.
        barcodeKey = "barcode" + coupon.getUpcCode() + appSettings.getCacheSuffix() + coupon.getUpcType();

    }

    private void loadBarcodeImage() {
        BitmapDrawable drawable = null;
        // At first layout barcodeLoaded is false, so the cache is skipped and the image is
        // requested with tag 4.
        if (barcodeLoaded)
            drawable = (BitmapDrawable) imageCache.getCachedDrawable(barcodeKey, this);
        if (drawable != null) {
            barcodeImage.setImageDrawable(drawable);
            showBarcodeAndStartTimer();
        } else {
            onBrandChanged(GBApplication.getInstance().getConfig().getBrandId());
            requestBarcode(4);
        }
    }

    private void hideBarcodeImage() {
        if (!timerRunning)
            barcodeImage.setVisibility(View.INVISIBLE);
    }

    private void addBarcodeImage() {
        topLayout.addView(barcodeImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    private void preparePluCode() {
        enlargePluText();
        // Only a non-empty lookup code triggers a request, and none is sent once the code has been
        // shown.
        if (needsPluRequest()) {
            // Tag 2 marks a PLU-only redemption; its success needs no image and only starts the
            // timer.
            requestBarcode(2);
            onBrandChanged(GBApplication.getInstance().getConfig().getBrandId());
        }
    }

    private void enlargePluText() {
        pluView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    }

    private boolean needsPluRequest() {
        return !StringUtils.isEmpty(coupon.getLookupCode()) && !barcodeLoaded;
    }

    private void addPluView() {
        // Replacing null with an empty string lets addCustomerWarning call length() on the lookup
        // code without a null check.
        if (coupon.getLookupCode() == null)
            coupon.setLookupCode("");
        pluView.setArgs(coupon.getLookupCode());
        pluView.setGravity(Gravity.CENTER);
        pluView.setBackgroundColor(Color.BLACK);
        pluView.setTextColor(Color.WHITE);
        // An empty code leaves the view invisible but still in the layout, where it keeps its
        // space.
        if (StringUtils.isEmpty(coupon.getLookupCode())) {
            pluView.setDefaultText("");
            pluView.setVisibility(View.INVISIBLE);
        }
        mainLayout.addView(pluView);
    }

    private void createBottomLayout() {
        StyledLinearLayout baseLayout;
        int gravity;
        int backgroundColor;
        LinearLayout.LayoutParams params = null;
        if (isPortrait) {
            baseLayout = mainLayout;
            gravity = Gravity.CENTER_HORIZONTAL;
            backgroundColor = defaultBackground;
        } else {
            baseLayout = landscapeLayout;
            gravity = Gravity.CENTER;
            backgroundColor = Color.BLACK;
            int weight = 1;
            // On screens with density at most 1, the bottom area gets weight 2 instead of 1.
            if (displayMetrics.density <= 1)
                weight = 2;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        }

        bottomLayout = ViewFactory.createLayout(false, "bottom", brandId, baseLayout, params, gravity, this);
        bottomLayout.setBackgroundColor(backgroundColor);
        bottomLayout.setWillNotDraw(false);

    }

    private boolean hasDisplayTime() {
        return coupon.getDisplayTime() > 0;
    }

    private void addCounterView() {
        counterView = new StandardTextView("counter", brandId, this);
        counterView.setBackgroundColor(Color.BLACK);
        counterView.setTextColor(Color.WHITE);
        counterView.setGravity(Gravity.CENTER);
        counterView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // 100 dp in portrait, 85 dp in landscape, and 42 dp in landscape on screens with density
        // at most 1.
        int textSize = 85;
        if (isPortrait)
            textSize = 100;
        else if (displayMetrics.density <= 1)
            textSize = 42;
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Stays hidden until the timer runs; the countdown thread's posted runnable makes it
        // visible.
        if (!timerRunning)
            counterView.setVisibility(View.INVISIBLE);
        bottomLayout.addView(counterView);
    }

    private void restartCountdown() {
        // This replaces the thread made in prepareData, which is never started. An older thread stops
        // on its own because its loop requires countdownThread == this. At first layout
        // timerRunning is false, so showBarcodeAndStartTimer does the start.
        countdownThread = new CountdownThread(timerHandler);
        if (timerRunning)
            countdownThread.start();
    }

    private void addCashierWarning() {
        StandardTextView view = new StandardTextView("cashierwarning", brandId, this);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(resources.getColor(R.color.text_black_color));
        view.setBackgroundColor(warningBackground);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // This padding is 5 raw pixels, not dp, unlike the title's density-scaled padding.
        view.setPadding(0, 5, 0, 5);
        // Without a display time the cashier note is invisible but still occupies its space.
        if (!hasDisplayTime())
            view.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, warningMargin, 0, 0);
        // Portrait stacks the note in the bottom area; landscape appends it to mainLayout after
        // the PLU view.
        if (isPortrait)
            bottomLayout.addView(view, params);
        else mainLayout.addView(view, params);
    }

    private void addCustomerWarning() {
        if (!StringUtils.isEmpty(coupon.getLookupCode())) {
            StandardTextView view = new StandardTextView("customerwarning", brandId, this);
            view.setGravity(Gravity.CENTER);
            // The digit count comes from the lookup code's length: "12345" gives "READ 5-DIGIT
            // PLU# TO CASHIER...", and the same count is passed to setArgs.
            view.setDefaultText(Html.fromHtml("<font color=\"#b5002a\">CUSTOMER: </font>READ " + coupon.getLookupCode().length() + "-DIGIT PLU# TO CASHIER TO REDEEM OFFER."));

            view.setTextColor(resources.getColor(R.color.text_black_color));
            view.setBackgroundColor(warningBackground);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            view.setPadding(0, 5, 0, 5);
            view.setArgs("" + coupon.getLookupCode().length());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, warningMargin, 0, 0);
            if (isPortrait)
                bottomLayout.addView(view, params);
            else mainLayout.addView(view, params);
        }
    }

    private void addLoyaltyButton() {
        // The button appears only when both the app config flag and the flow manager's flag are
        // on.
        if (getGbApplication().getConfig().isLoyaltyEnabled() && getGbApplication().getFlowManager().loyaltyEnabled) {
            loyaltyButton = new StandardButton("loyalty_Button", this);
            loyaltyButton.setOnClickListener(this);
            LinearLayout linearLayout = isPortrait ? bottomLayout : mainLayout;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ViewFactory.dpToPixels(10.0);
            linearLayout.addView(loyaltyButton, params);

        }
    }

    private void requestBarcode(int requestTag) {
        RedeemCouponGetBarcodeRequest redeemCouponGetBarcodeRequest = buildBarcodeRequest();
        // The call reports back through onSuccess or onFailure on this activity with the same tag.
        new RedeemCouponBarcodeCall(this, this, redeemCouponGetBarcodeRequest, requestTag).start();
    }

    private RedeemCouponGetBarcodeRequest buildBarcodeRequest() {
        RedeemCouponGetBarcodeRequest redeemCouponGetBarcodeRequest = new RedeemCouponGetBarcodeRequest();
        redeemCouponGetBarcodeRequest.setWidth(ScreenUtils.getScreenWidth(this));
        // Height is half the screen width less 20 dp: a 1080 px wide screen at density 3 asks for
        // 540 - 60 = 480 px.
        redeemCouponGetBarcodeRequest.setHeight((int) (redeemCouponGetBarcodeRequest.getWidth() / 2 - 20 * displayMetrics.density));
        redeemCouponGetBarcodeRequest.setCampaignGuid(coupon.getCampaignGuid());
        redeemCouponGetBarcodeRequest.setCouponId(coupon.getId());
        redeemCouponGetBarcodeRequest.setListDetailGuid(coupon.getListDetailGuid());
        redeemCouponGetBarcodeRequest.setCampaignLinkGuid(coupon.getPromoLinkGuid());
        return redeemCouponGetBarcodeRequest;
    }

    @Override
    protected boolean handleViewClick(View view) {
        if (view == loyaltyButton) {
            openLoyalty();
            return true;
        }
        // Any other click falls through to StandardActivity's handling.
        return super.handleViewClick(view);
    }

    @Override
    public void onSuccess(int tag, BaseResponse<? extends BasePayload> basePayload) {
        // Every success, whatever its tag, refreshes the promotion list and posts an
        // EmptyHolderThree event before the tag is examined.
        super.onSuccess(tag, basePayload);
        refreshData(new MenuItem2.Kind[]{MenuItem2.Kind.PromotionList});
        EventBus.getDefault().post(new EmptyHolderThree());
        // The cast expects both tags to return a BarcodeImageResponse.
        BarcodeImageResponse response = (BarcodeImageResponse) basePayload;
        BarcodeImagePayload payload = response.getPayload();
        switch (tag) {
            case 2:
                showBarcodeAndStartTimer();
                break;
            case 4:
                // A decoded bitmap is shown and saved under barcodeKey for a later cache hit; if
                // decoding gives no bitmap, control leaves the if and the screen shows the error
                // and closes.
                if (payload != null && payload.getImageBytes() != null ||
                        coupon.getUpcCode() == null || coupon.getUpcCode().length() == 0) {
                    Bitmap bitmap = activity.decodeBitmap(payload.getImageBytes(), 0, payload.getImageBytes().length, false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    if (bitmap != null && drawable != null) {
                        barcodeImage.setImageDrawable(drawable);
                        ImageCache.save(drawable, barcodeKey, "none", activity, false);
                        showBarcodeAndStartTimer();
                        break;
                    }
                }
                showErrorAndFinish(response);
                break;
        }
    }

    @Override
    public void onFailure(int tag, BaseResponse<? extends BasePayload> basePayload) {
        super.onFailure(tag, basePayload);
        switch (tag) {
            case 4:
                // A failed barcode-image request shows the message and closes the screen.
                showErrorAndFinish(basePayload);
                break;
            // Case 2 has no break, so after closing the screen it also runs the default branch and
            // refreshes the promotion list.
            case 2:
                DialogUtils.showToast(this, basePayload.getMessage(), Toast.LENGTH_LONG);
                backConfirmed = true;
                finish();
            default:
                refreshData(new MenuItem2.Kind[]{MenuItem2.Kind.PromotionList});
                break;
        }
    }

    private void showErrorAndFinish(BaseResponse<? extends BasePayload> basePayload) {
        // An empty server message falls back to a connection-error text looked up by key for the
        // brand.
        if (StringUtils.isEmpty(basePayload.getMessage()))
            DialogUtils.showToast(this, "barcodescreen|connection_error", brandId);
        else DialogUtils.showToast(this, basePayload.getMessage(), Toast.LENGTH_LONG);
        // backConfirmed is set before finish, as in timerHandler.
        backConfirmed = true;
        finish();
    }

    private void showBarcodeAndStartTimer() {
        barcodeLoaded = true;
        if (!timerRunning) {
            if (barcodeImage != null)
                barcodeImage.setVisibility(View.VISIBLE);
            // The end time is set from the moment the code becomes visible: a 3-minute coupon ends
            // 180000 ms after the response arrives.
            countdownEndMillis = Calendar.getInstance().getTimeInMillis() + (coupon.getDisplayTime() * 60 * 1000L);
            timerRunning = true;
            // Null when the coupon has no display time, and then nothing counts down.
            if (countdownThread != null)
                countdownThread.start();
        }
    }

    private void openLoyalty() {
        new ActivityNavigator(this).open(appSettings.getLoyaltyTarget());
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean isFinishingAllowed() {
        return true;
    }

    @Override
    public int getMenuResId() {
        return R.menu.barcode_screen_menu;
    }

    @Override
    protected String getScreenTitle() {
        return "Coupon Barcode";
    }

    @Override
    public String getStyleId() {
        return "BarcodeScreen";
    }

    private class CountdownThread extends Thread {
        Handler handler;
        /**
         * Both the loop and the closing message require this to be true.
         */
        boolean keepRunning = true;

        CountdownThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // One message is obtained before the loop and sent at most once, after it.
            Message msg = handler.obtainMessage();
            Bundle bundle;
            int time;
            bundle = new Bundle();
            // The loop stops when the end time passes, when another thread replaces this one, or
            // when there is no counter view.
            while (Calendar.getInstance().getTimeInMillis() < countdownEndMillis && countdownThread == this && keepRunning && counterView != null) {
                // Whole seconds left, truncated: 125400 ms left gives 125.
                time = (int) ((countdownEndMillis - Calendar.getInstance().getTimeInMillis()) / 1000);
                // remaining time went up (clock changed): end the countdown
                if (remainingMinutes > -1 && remainingSeconds > -1 && time > remainingSeconds + (remainingMinutes * 60)) {
                    time = 0;
                    countdownEndMillis = 0;
                }
                // 125 seconds splits into 2 minutes and 5 seconds.
                remainingMinutes = (time / 60);
                remainingSeconds = time - (remainingMinutes * 60);

                try {
                    // Sleeping 100 ms refreshes about ten times a second, though the shown value
                    // changes only once a second.
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The counter view is updated through the handler's thread, not from this worker
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String addZero = "";
                        // Pads seconds to two digits, so 2 minutes and 5 seconds shows as "2:05".
                        if (remainingSeconds < 10)
                            addZero = "0";
                        if (timerRunning)
                            counterView.setVisibility(View.VISIBLE);
                        counterView.setDefaultText(remainingMinutes + ":" + addZero + remainingSeconds);
                    }
                });
            }
            // Only the thread that is still current sends this, so a replaced thread never closes
            // the screen; timerHandler then finishes the activity.
            bundle.putBoolean("result", true);
            msg.setData(bundle);
            if (keepRunning && countdownThread == this)
                handler.sendMessage(msg);
        }
    }
}
