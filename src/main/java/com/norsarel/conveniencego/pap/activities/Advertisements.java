/*
 * Shows a rotating sequence of cached advertisement images while a pump transaction is active, and
 * leaves the screen once the transaction ends, fueling completes or a failure is broadcast.
 * onCreate resolves the image cache path, preloads ads and registers four broadcast receivers;
 * onResume starts the adRotator runnable, which shows one ad and reschedules itself through the
 * shared handler. onPause stops that loop and suspends the transaction, and onResume resumes it
 * and records the time spent in the background. Every exit path unregisters the receivers and
 * finishes the activity after starting the next screen.
 */
package com.norsarel.conveniencego.pap.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.BaseActivity;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.core.error.ErrorCode;
import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.core.model.CompanyInfo;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Handles taps on the ad image itself, which play the popdown slide; the close button has its own
 * listener.
 */
public class Advertisements extends BaseActivity implements View.OnClickListener {

    private final String TAG = Advertisements.class.getSimpleName();

    private ImageView adView;
    private ImageView fuelingAnimationView;
    private RelativeLayout popdownView;
    private AnimationDrawable fuelingAnimation;
    private AnimationSet slideAnimationSet;
    /**
     * True until slidePopdown first builds its animations, so the animation set is filled only
     * once and later taps replay it.
     */
    private boolean animationPending;
    /**
     * Set in onPause when the activity is paused without finishing, and read in onResume to
     * measure time spent in the background.
     */
    private Long pausedAt;
    /**
     * Class name of the screen that opened this one; adRotator and showAd return to
     * TransactionDetails only when it matches that class, and otherwise to Menu.
     */
    private String callerActivity;

    private Handler handler;
    private CountDownTimer popdownTimer;
    private String cachePath;
    /**
     * Running count of ads shown since the last onResume; the modulo of the ad count picks the
     * image, so with 3 ads an index of 4 shows ad 1.
     */
    private int adIndex;


    private RelativeLayout adLayout;
    private Button closeButton;
    private DiagnosticLogger logger;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up when the app is not initialized, so the later lifecycle methods also
        // check isInitialized before using views or the handler.
        if (app.isInitialized()) {


            setContentView(R.layout.advertisements);
            logger = DiagnosticLogger.getInstance();
            logger.warn(TAG);
            ImageView header = (ImageView) findViewById(R.id.congo_header_layout);
            if (header != null) {
                header.setVisibility(ImageView.GONE);
            }
            handler = new Handler();

            // Once the user has closed ads, this screen goes straight to TransactionDetails
            // instead of showing them again.
            if (app.isAdsClosed()) {
                logger.warn(TAG, "Ads are closed, so finishing activity");
                startActivity(new Intent(this, TransactionDetails.class));
                finish();
            } else {

                adView = (ImageView) findViewById(R.id.advertisementView);
                adView.setVisibility(View.VISIBLE);
                adLayout = (RelativeLayout) findViewById(R.id.ad_relativeLayout);
                adLayout.setScrollContainer(true);
                HashMap<String, String> storeInfo = app.getStoreInfo();
                CompanyInfo companyInfo = app.getCompanyInfo();
                String imgPrefix = null;

                // The store's file prefix takes precedence over the company's; if neither is set,
                // the prefix stays null and string concatenation appends the text "null" to the
                // path.
                if (storeInfo != null && storeInfo.get("FilePrefix") != null) {
                    imgPrefix = storeInfo.get("FilePrefix");
                } else if (companyInfo != null && companyInfo.getFilePrefix() != null) {
                    imgPrefix = companyInfo.getFilePrefix();
                }
                cachePath = getCacheDir().toString() + "/" + imgPrefix;

				/*
					Use the cached background image for the advertisements screen when there are no ads
				 */

                ImageCache imageCache = ImageCache.getInstance(this);

                // The layout starts black, and the cached background image replaces it only when
                // no ads are configured, so configured ads always show over black.
                findViewById(R.id.ad_relativeLayout).setBackgroundColor(Color.BLACK);
                if (imageCache.getBackgroundDrawable() != null) {
                    Drawable advertisementBackground = imageCache.getBackgroundDrawable();
                    if (advertisementBackground != null) {
                        if (app.getAdConfig().getAds() == null || app.getAdConfig().getAds().length() == 0) {
                            findViewById(R.id.ad_relativeLayout).setBackgroundDrawable(advertisementBackground);
                        }
                    }
                }

                // A missing callerActivity extra falls back to Menu, which matches the fallback
                // used when navigating away.
                Bundle extras = getIntent().getExtras();
                if (extras.getString("callerActivity") != null) {
                    callerActivity = extras.getString("callerActivity");
                } else {
                    callerActivity = Menu.class.getName();
                }

                // Runs after cachePath is set, because preloadAds hands that path to the image
                // cache together with the configured ad list.
                preloadAds();

                popdownView = (RelativeLayout) findViewById(R.id.popdown_view);
                fuelingAnimationView = (ImageView) findViewById(R.id.fueling_animation_view);

                fuelingAnimationView.setBackgroundResource(R.drawable.fueling_animation);
                fuelingAnimation = (AnimationDrawable) fuelingAnimationView.getBackground();

                adView.setOnClickListener(this);
                slideAnimationSet = new AnimationSet(true);
                // Marks the slide animation as not yet built; its offsets need the popdown height,
                // which is only known once layout has run.
                animationPending = true;
                // Registered here and removed by unregisterReceivers on each exit path and again
                // in onDestroy.
                registerReceivers();

                closeButton = (Button) findViewById(R.id.congo_close_ads_btn);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Recording the closed flag makes the onCreate check send later visits
                        // straight to TransactionDetails.
                        app.setAdsClosed(true);
                        startActivity(new Intent(Advertisements.this, TransactionDetails.class));
                        finish();

                    }
                });
                logger.info(TAG);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (app.isInitialized()) {
            statsTracker.sendView(TrackingTypes.ScreenName.ADVERTISEMENTS);
            ImageView header = (ImageView) findViewById(R.id.congo_header_layout);
            if (header != null) {
                header.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * Asks the image cache to load every configured ad under cachePath so adRotator can fetch them
     * by position.
     */
    private void preloadAds() {
        ImageCache imageCache = ImageCache.getInstance(this);
        JSONArray adConfig = app.getAdConfig().getAds();
        imageCache.preload(adConfig, cachePath);
    }

    /**
     * Shows one ad and, through showAd, schedules itself again; any exception, such as an empty ad
     * list making the modulo divide by zero or a cache miss, leaves the screen unless a
     * transaction is still active.
     */
    private final Runnable adRotator = new Runnable() {
        public void run() {
            try {
                int adCount = AppController.getInstance().getAdConfig().getAds().length();
                ImageCache imageCache = ImageCache.getInstance(Advertisements.this);
                // Picks the ad by position modulo the current ad count, so the rotation wraps
                // around even if the count changes between runs.
                Drawable adImage = imageCache.getImage(adIndex % adCount).get();

                int adDuration = app.getAdDuration();
                try {
                    // A per-ad "duration" string overrides the app default; for example "7" keeps
                    // the ad on screen for 7 seconds, while a missing or non-numeric value falls
                    // back to the default.
                    adDuration = Integer.parseInt(AppController.getInstance().getAdConfig().getAds().getJSONObject(adIndex % adCount).getString("duration"));
                } catch (Exception e) {
                    adDuration = app.getAdDuration();
                }
                showAd(adImage, adDuration);

            } catch (Exception exception) {
                logger.verbose(TAG, "PROBLEM: JSON Exception", exception);
                // While a transaction is active the failure is only logged and the loop stops,
                // since nothing reschedules it.
                if (!AppController.getInstance().isTransactionActive()) {
                    if (callerActivity.equals(TransactionDetails.class.getName()))
                        startActivity(new Intent(Advertisements.this, TransactionDetails.class));
                    else if (callerActivity.equals(Menu.class.getName()))
                        startActivity(new Intent(Advertisements.this, Menu.class));
                    else
                        startActivity(new Intent(Advertisements.this, Menu.class));
                    unregisterReceivers();
                    finish();
                }
            }
        }
    };

    /**
     * Displays the ad, then either reschedules adRotator or, when no transaction is active,
     * returns to the caller screen and finishes.
     */
    private void showAd(Drawable adImage, int adDuration) {
        adView.setImageDrawable(adImage);
        // Incremented before the transaction check, so the next run of adRotator picks the
        // following ad.
        adIndex++;

        if (!app.isTransactionActive()) {
            if (callerActivity.equals(TransactionDetails.class.getName()))
                startActivity(new Intent(Advertisements.this, TransactionDetails.class));
            else if (callerActivity.equals(Menu.class.getName()))
                startActivity(new Intent(Advertisements.this, Menu.class));
            else
                startActivity(new Intent(Advertisements.this, Menu.class));
            unregisterReceivers();
            finish();
        } else {
            // The duration is in seconds and postDelayed takes milliseconds; a duration of 5
            // schedules the next ad after 5000 ms.
            handler.postDelayed(adRotator, adDuration * 1000);
        }
    }

    /**
     * Runs when the window gains focus, after layout, so popdownView has its measured height here.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popdownView.getLayoutParams();
            // Parks the popdown above its normal place with one pixel of overlap; for a height of
            // 120 the top margin is -119 and the bottom margin 120.
            params.setMargins(0, -popdownView.getHeight() + 1, 0, popdownView.getHeight());
            popdownView.setLayoutParams(params);
            popdownView.setVisibility(View.INVISIBLE);

            fuelingAnimationView = (ImageView) findViewById(R.id.fueling_animation_view);

            fuelingAnimationView.setBackgroundResource(R.drawable.fueling_animation);
            fuelingAnimation = (AnimationDrawable) fuelingAnimationView.getBackground();

            // The fueling animation is reloaded from its resource on each focus gain, then started
            // only during an active transaction and swapped for the completion image otherwise.
            if (app.isTransactionActive()) {
                // don't restart the animation if it's already running
                if (!fuelingAnimation.isRunning())
                    fuelingAnimation.start();
            } else {
                if (fuelingAnimation.isRunning())
                    fuelingAnimation.stop();
                fuelingAnimationView.setBackgroundResource(R.drawable.fueling_complete_animation);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ad loop on every pause; onResume restarts it from the first ad.
        handler.removeCallbacks(adRotator);
        // Only a pause that leaves the activity alive suspends the transaction; finishing after
        // navigation does not.
        if (!this.isFinishing()) {
            logger.warn(TAG, "Pausing Transaction");
            final String storeKey = (String) app.getStoreInfo().get("StoreKey");
            final String customerId = (String) app.getTransactionInfo().get("CustomerId");

            super.suspendTransaction((String) app.getTransactionInfo().get("TransactionNumber"), storeKey, customerId);
            // Records the pause time for the background intervals added in onResume.
            pausedAt = System.currentTimeMillis();
        }
    }


    /**
     * Refreshes the logger and restarts the ad loop each time the screen returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger = DiagnosticLogger.getInstance();
        logger.warn(TAG);
        if (app.isInitialized()) {
            if (app.getAdConfig().getAds() != null && app.getAdConfig().getAds().length() > 0) {

                // Resetting the index makes each resume start again with the first ad.
                adIndex = 0;

                handler.postDelayed(adRotator, 0);
            }
            // Resumes the transaction only when it was suspended and has not been resumed yet,
            // which avoids a second resume request.
            if (app.isSuspended() && !app.isTransactionResumed()) {
                logger.warn(TAG, "Resuming Transaction");
                final String storeKey = (String) app.getStoreInfo().get("StoreKey");
                final String customerId = (String) app.getTransactionInfo().get("CustomerId");

                super.resumeTransaction((String) app.getTransactionInfo().get("TransactionNumber"), storeKey, customerId);
            }
            // Once any pause has been recorded, the time since it is added to both background
            // timers; a pause 30 seconds ago adds 30000 ms to each.
            if (pausedAt != null) {
                statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_BEGIN_PURCHASE_RECEIPT_VIEW, (System.currentTimeMillis() - pausedAt));
                statsTracker.addInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE, (System.currentTimeMillis() - pausedAt));
            }
            logger.info(TAG);
        }
    }

    /**
     * Slides the popdown view in and back out again.
     */
    private void slidePopdown() {

        // The three translations are added only on the first call; later calls just restart the
        // same set.
        if (animationPending) {
            slideAnimationSet.setFillEnabled(true);

            // Moves the view up by one pixel over the default ad duration, used directly as
            // milliseconds, and makes the popdown visible when it ends.
            TranslateAnimation translateOut = new TranslateAnimation(
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    -1.0f);
            translateOut.setDuration(app.getAdDuration());
            translateOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    popdownView.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            slideAnimationSet.addAnimation(translateOut);

            // Slides the popdown down by its full height over 600 ms, starting 2 ms into the set.
            TranslateAnimation translateDown = new TranslateAnimation(
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    popdownView.getHeight());
            translateDown.setStartOffset(2);
            translateDown.setDuration(600);
            translateDown.setInterpolator(new DecelerateInterpolator());
            slideAnimationSet.addAnimation(translateDown);

            TranslateAnimation translateHomeAgain = new TranslateAnimation(
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    0.0f,
                    Animation.ABSOLUTE,
                    -popdownView.getHeight());
            // The return slide waits for the default ad duration in seconds, converted to
            // milliseconds, then takes 600 ms and hides the view when done.
            translateHomeAgain.setStartOffset(app.getAdDuration() * 1000L);
            translateHomeAgain.setDuration(600);
            translateHomeAgain.setInterpolator(new AccelerateInterpolator());
            translateHomeAgain.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    popdownView.setVisibility(View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            // The popdown shows the cached header image as its background.
            Drawable popdownImage = ImageCache.getInstance(Advertisements.this).getHeaderDrawable();
            popdownView.setBackgroundDrawable(popdownImage);
            slideAnimationSet.addAnimation(translateHomeAgain);
        }

        // Cleared after the block so a second call skips building and only restarts the existing
        // set.
        animationPending = false;
        popdownView.startAnimation(slideAnimationSet);
    }

    public void onClick(View v) {
        // A tap starts the slide only if it has never run or has finished, so taps during the
        // slide are ignored.
        if (!slideAnimationSet.hasStarted() || slideAnimationSet.hasEnded())
            slidePopdown();
    }

    /**
     * The back key shows a dialog saying the transaction is in progress instead of being passed on
     * to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.congo_transaction_in_progress));
            builder.setMessage(getResources().getString(R.string.congo_cannot_come_back));
            builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();

            // Other keys fall through to the base class handling below.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the receivers here as well as on each navigation path.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    // ///////////////////////////////
    // BroadcastReceiver methods
    // ///////////////////////////////

    /* Listen for completed sales transaction */
    private BroadcastReceiver showReceiptReceiver = new BroadcastReceiver() {
        // On a "show receipt" broadcast, opens the receipt through the inherited openReceipt call.
        public void onReceive(Context c, Intent i) {
            logger.warn(TAG);

            openReceipt(Advertisements.this);

            logger.info(TAG);
        }
    };

    /*
     * Broadcast Receiver for the result of sending a Sale Item request to the
     * server.
     */
    private BroadcastReceiver sellItemReceiver = new BroadcastReceiver() {
        // Handles the reply to a sell item request; success stores the item's serial number,
        // failure removes the item and explains why.
        public void onReceive(Context c, Intent i) {
            logger.warn(TAG);

            // Without extras the outcome is unknown, so a generic item error is shown and the
            // screen stays as it is.
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("success")) {
                    int lineNumber = bundle.getInt("mobileLineNumber");
                    if (bundle.getString("serialNumber") != null)
                        app.setSerialNumber(lineNumber, bundle.getString("serialNumber"));
                } else {
                    // The error code is read without a null check, so a failed reply is expected
                    // to carry "errorCode".
                    ErrorCode errCode = (ErrorCode) bundle.get("errorCode");
                    int lineNumber = bundle.getInt("mobileLineNumber");
                    // remove the item from the local controllerObject
                    app.removeSaleItem(lineNumber);

                    // A generic error is reported as an unknown item error, which selects that
                    // message from the error catalog.
                    if (errCode.equals(ErrorCode.GenericError))
                        errCode = ErrorCode.ITEM_ERROR_UNKNOWN;

                    // Confirming the error dialog leaves for TransactionDetails, after
                    // unregistering the receivers.
                    AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(errCode, Advertisements.this);
                    builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            unregisterReceivers();

                            startActivity(new Intent(Advertisements.this, TransactionDetails.class));
                            finish();
                        }
                    });
                    builder.create().show();
                }
            } else {
                // This dialog's OK button only closes it; the ad rotation continues.
                AlertDialog.Builder builder = app.getErrorMessages().buildErrorDialog(ErrorCode.ITEM_ERROR_UNKNOWN, Advertisements.this);
                builder.setPositiveButton(getResources().getString(R.string.congo_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // OK button does not perform any action
                    }
                });
                builder.create().show();
            }

            logger.info(TAG);
        }
    };

    /* Listen for and manage failures */
    private BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        // On a "congo failure" broadcast, stops the ads and receivers and goes to CongoPAPActivity
        // with the finished flag set.
        public void onReceive(Context c, Intent i) {
            logger.warn(TAG);

            unregisterReceivers();
            handler.removeCallbacks(adRotator);
            Intent intent = new Intent(Advertisements.this, CongoPAPActivity.class);
            Bundle bundle = i.getExtras();
            // The failure's extras are forwarded only when they carry isError set to true.
            if (bundle != null && bundle.get("isError") != null && bundle.getBoolean("isError"))
                intent.putExtras(bundle);
            intent.putExtra("finished", true);
            startActivity(intent);
            finish();

            logger.info(TAG);
        }
    };

    /*
     * Listen for and manage complete fueling. If the pump is done fueling,
     * then, and only then, go to the appropriate screen.
     */
    private BroadcastReceiver fuelingReceiver = new BroadcastReceiver() {
        // On "fueling complete", stops the ads, updates the fueling timers and goes to the wait
        // screen or to TransactionDetails.
        public void onReceive(Context c, Intent i) {
            logger.warn(TAG);
            unregisterReceivers();
            handler.removeCallbacks(adRotator);


            // The receipt-view timer starts and the fueling timer stops at the same moment, and
            // the background interval gathered in onResume is sent.
            statsTracker.startTimer(TrackingTypes.Timer.FUELING_COMPLETE_RECEIPT_VIEW, System.currentTimeMillis());
            statsTracker.stopTimer(TrackingTypes.Timer.FUELING_TIME, System.currentTimeMillis());
            statsTracker.sendInterval(TrackingTypes.Timer.BACKGROUND_AUTH_COMPLETE_FUEL_COMPLETE);



            // With no sale items and no pending receipt there is nothing left to show, so the wait
            // and finish screen follows.
            if (app.getSaleItemCount() <= 0 && !app.hasPendingReceipt()) {
                logger.warn(TAG, "fuelReceiver - going to Wait and Finish...");
                Intent intent = new Intent(Advertisements.this, WaitViewFinish.class);
                startActivity(intent);
                unregisterReceivers();
                finish();
            } else {
                // Vibrate for 1 sec
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);

                logger.debug(TAG, "fuelReceiver - going to Transaction Details Sale items...");

                // Let the app know when we have to automatically finalize
                long timeout = Long.parseLong((String) app.getFuelingInfo().get("AutoFinalizeTimeout"));
                // Take 10 seconds off the timeout when it is longer than that
                if (timeout > 10)
                    timeout -= 10;
                // The timeout string is read as seconds and shortened by 10 when above 10; for
                // "60" auto finalize falls 50000 ms after the fueling end time, while "8" stays at
                // 8000 ms.
                app.setAutoFinalizeTime(app.getFuelingEndTime() + timeout * 1000);

                Intent intent = new Intent(Advertisements.this, TransactionDetails.class);
                intent.putExtra("fueling complete", true);
                startActivity(intent);
                finish();
            }
            logger.info(TAG);
        }
    };

    /**
     * Each receiver is bound to its action string; the senders must use the same strings exactly.
     */
    private void registerReceivers() {
        // register Broadcast Receivers
        registerAppReceiver(failureReceiver, new IntentFilter("congo failure"));
        registerAppReceiver(fuelingReceiver, new IntentFilter("fueling complete"));
        registerAppReceiver(sellItemReceiver, new IntentFilter("Sell Item response"));
        registerAppReceiver(showReceiptReceiver, new IntentFilter("show receipt"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registered as not exported, so only broadcasts from within the app reach them. Before
        // API 33 that flag is ignored, so registerNotExported takes the older form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerNotExported(this, receiver, filter);
        }
    }

    /**
     * Called from onDestroy and from several navigation paths, so it can run more than once for
     * the same activity.
     */
    private void unregisterReceivers() {

        // The popdown timer is cancelled together with the receivers, and only when one has been
        // assigned.
        if (popdownTimer != null)
            popdownTimer.cancel();

        // The labels passed here name each receiver for unregisterReceiverSafely.
        unregisterReceiverSafely("Show Receipt", showReceiptReceiver);
        unregisterReceiverSafely("Fail Receiver", failureReceiver);
        unregisterReceiverSafely("Sell Item Responsd", sellItemReceiver);
        unregisterReceiverSafely("Fuel Receiver", fuelingReceiver);
    }

}
