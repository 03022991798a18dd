/*
 * A StyledLinearLayout that swaps a front view and a back view with a two-stage 3D rotation.
 * setFrontImage detaches the front view and records its parent, and setBackImage records the back
 * view and its parent; both must run, front first, before flip. flip starts a 0 to 90 degree
 * Rotate3dAnimation on both views and toggles flipped. When that rotation ends,
 * FlipAnimationListener posts a FlipRunnable that removes the hidden view, re-adds the shown one
 * to its recorded parent and rotates it back to 0. While flipped is false, the back view is the
 * visible one.
 */
package com.solbetor.finder.ui;

import StyledViewObjects.StyledLinearLayout;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.solbetor.finder.ui.animations.Rotate3dAnimation;

public class FlipLayout extends StyledLinearLayout implements View.OnTouchListener {

    public FlipLayout(final Context context) {
        super(context);
        attachTouchListener();
        // The Handler binds to the constructing thread's Looper; animateFlip starts the animations
        // through it.
        handler = new Handler();
    }

    private final Handler handler;

    private View frontView;

    private ViewGroup frontParent;

    private View backView;

    private ViewGroup backParent;

    private void attachTouchListener() {
        this.setOnTouchListener(this);
    }

    /**
     * Toggled at the start of each flip, before the animation finishes, while the listener keeps
     * the value from before the toggle.
     */
    public boolean flipped = false;

    /**
     * Read only by setBackImage, and only when flipped is already true.
     */
    protected boolean flippable = true;

    protected void setFrontImage(final View frontView) {
        this.frontView = frontView;
        // The front view must already have a ViewGroup parent, which is remembered so FlipRunnable
        // can put the view back there before the view is detached.
        frontParent = (ViewGroup) frontView.getParent();
        frontParent.removeView(frontView);

        if (flipped) {
            frontView.setVisibility(View.VISIBLE);
        } else {
            frontView.setVisibility(View.GONE);
        }
    }

    protected void setBackImage(final View backView) {
        this.backView = backView;
        backParent = (ViewGroup) backView.getParent();

        // When starting flipped and not flippable, the back view is swapped out of its parent for
        // the front view; this reads this.frontView, so setFrontImage must come first.
        if (flipped) {

            if (!flippable) {
                backParent.removeView(backView);
                backParent.addView(this.frontView);
            }
            backView.setVisibility(View.GONE);
        } else {
            backView.setVisibility(View.VISIBLE);
        }
    }

    protected void performFlip() {
        flip();
    }

    public void flip() {
        animateFlip(0, 90);
        // animateFlip has already handed the listener the old value, which FlipRunnable uses to
        // decide which view to show.
        flipped = !flipped;
    }

    private void animateFlip(final int start, final int end) {

        // The pivot is the front view's centre, read at call time.
        final float centerX = frontView.getWidth() / 2f;
        final float centerY = frontView.getHeight() / 2f;

        final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);

        rotation.setDuration(500);
        rotation.setInterpolator(new AccelerateInterpolator());

        // flip always passes end 90, so direction is 1 here and the second half starts at -90.
        final int direction = end > 0 ? 1 : 0;

        rotation.setAnimationListener(new FlipAnimationListener(flipped, frontView, frontParent, backView, backParent, direction));

        // Starting through the handler defers both animations to a later turn of the message loop;
        // the same Rotate3dAnimation, and so the same listener, is started on both views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                frontView.startAnimation(rotation);
                backView.startAnimation(rotation);
            }
        });

    }

    private static final class FlipRunnable implements Runnable {

        private final boolean forward;

        private final ViewGroup firstParent;

        private final ViewGroup secondParent;

        private final int direction;

        private final View firstView;

        private final View secondView;

        public FlipRunnable(final boolean forward, final View firstView, final ViewGroup firstParent, final View secondView, final ViewGroup secondParent, final int direction) {
            this.forward = forward;
            this.firstView = firstView;
            this.secondView = secondView;
            this.firstParent = firstParent;
            this.secondParent = secondParent;
            this.direction = direction;
        }

        @Override
        public void run() {
            final float centerX = firstView.getWidth() / 2f;
            final float centerY = firstView.getHeight() / 2f;
            View frontView;
            ViewGroup frontParent;
            View backView;
            ViewGroup backParent;
            int start;
            // Direction 0 starts the second half at 90, and any other value starts it at -90.
            if (direction == 0) {
                start = 90;
            } else {
                start = -90;
            }
            // forward is the flipped value from before the toggle: true shows the second (back)
            // view and hides the first (front), and false does the reverse, so from the initial
            // unflipped state the front view is shown.
            if (forward) {
                frontView = secondView;
                frontParent = secondParent;
                backView = firstView;
                backParent = firstParent;
            } else {
                frontView = firstView;
                frontParent = firstParent;
                backView = secondView;
                backParent = secondParent;
            }

            backParent.removeView(backView);

            // The view to show is first detached from any current parent, since addView rejects a
            // child that already has one.
            if (frontView.getParent() != null) {
                ((ViewGroup) (frontView.getParent())).removeView(frontView);
            }

            // It goes back into the parent recorded for it, which need not be the parent it was
            // just removed from.
            frontParent.addView(frontView);

            backView.setVisibility(View.GONE);

            frontView.setVisibility(View.VISIBLE);
            frontView.requestFocus();

            // Second half: from plus or minus 90 to 0 over 500 ms with a decelerating curve,
            // pivoting on the first view's centre measured before the swap.
            final Rotate3dAnimation rotation = new Rotate3dAnimation(start, 0, centerX, centerY, 310.0f, false);

            frontView.bringToFront();

            rotation.setDuration(500);
            rotation.setInterpolator(new DecelerateInterpolator());

            frontView.startAnimation(rotation);

        }
    }

    private final class FlipAnimationListener implements Animation.AnimationListener {

        private final View backView;

        private final View frontView;

        private final boolean flipped;

        private final ViewGroup backParent;

        private final ViewGroup frontParent;

        private final int direction;

        private FlipAnimationListener(final boolean flipped, final View frontView, final ViewGroup frontParent, final View backView, final ViewGroup backParent, final int direction) {
            this.flipped = flipped;
            this.frontView = frontView;
            this.backView = backView;
            this.frontParent = frontParent;
            this.backParent = backParent;
            this.direction = direction;
        }

        @Override
        public void onAnimationStart(final Animation arg0) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // post here is FlipLayout's own View.post, so the swap runs on the UI thread after the
            // first half ends.
            post(new FlipRunnable(flipped, frontView, frontParent, backView, backParent, direction));
        }

        @Override
        public void onAnimationRepeat(final Animation arg0) {
        }

    }

    public void setFlippable(final boolean flippable) {
        this.flippable = flippable;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returning false means this listener never consumes touches, and they continue to the
        // normal touch handling.
        return false;
    }
}
