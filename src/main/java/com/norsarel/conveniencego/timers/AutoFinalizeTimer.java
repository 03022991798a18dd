/*
 * Extends CountDownTimer to show the time left before a fueled transaction is finalized
 * automatically, and to finalize it when that time runs out. The caller gives the total time and
 * the tick interval. Each tick rewrites the view's text. The finish step updates the view, resets
 * AppController's auto finalize time to 0, records an analytics event and then runs the finalizer.
 */
package com.norsarel.conveniencego.timers;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.analytics.AnalyticsManager;
import com.norsarel.conveniencego.analytics.TrackingTypes;
import com.norsarel.conveniencego.appstate.AppController;

/**
 * Counts down to the time at which the site finalizes a fueled transaction by itself, showing the
 * time left as m:ss in a title view. When it runs out the finalizer is run and the auto finalize
 * time is cleared.
 */
public class AutoFinalizeTimer extends CountDownTimer {

    private AppController app;
    private Runnable finalizer;
    private AnalyticsManager statsTracker;
    private TextView view;

    public AutoFinalizeTimer(AppController app, Runnable finalizer, AnalyticsManager statsTracker, TextView view, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.app = app;
        this.finalizer = finalizer;
        this.statsTracker = statsTracker;
        this.view = view;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds, truncated; e.g. 125400 ms gives 125 s, shown as 2:05.
        long seconds = millisUntilFinished / 1000;
        view.setText(view.getContext().getString(R.string.congo_fueling) + "complete "
                + String.format("%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onFinish() {
        view.setText(view.getContext().getString(R.string.congo_finalizing_please_wait));
        app.setAutoFinalizeTime(0);
        statsTracker.sendEvent(TrackingTypes.Category.TRANSACTION, TrackingTypes.Event.TRANSACTION_AUTO_FINALIZED, "Auto finalize", 0);
        // Runs last, after the time has been cleared and the event sent.
        finalizer.run();
    }
}
