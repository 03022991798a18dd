/*
 * Fades views in and out with ViewPropertyAnimator and keeps each running fade's target alpha in a
 * weak map, so a pausing activity can jump its views straight to their end state. Every fade goes
 * through fade, which records the target, replaces any running animation, and on a normal end
 * hands over to finish. finish sets the alpha and hides a view that reached 0. A linked follower
 * repeats each fade of its source, always to full alpha or to zero.
 */
package com.solbetor.finder.util;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewFader
{
	// Views being faded, mapped to the alpha they end at
	private static final Map<View, Float> running = new WeakHashMap<>();

	// Views that repeat every fade of the view they are linked to
	private static final Map<View, WeakReference<View>> links = new WeakHashMap<>();

	/**
	 * Makes the view visible and raises its alpha from 0 to 1 over duration milliseconds.
	 */
	public static void fadeIn(View view, int duration)
	{
		// Starting at 0 makes a fade-in always cover the full range, even for a view that was
		// partly visible.
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		fade(view, 1f, duration);
	}

	/**
	 * Lowers the alpha to 0 over duration milliseconds; the view is then GONE.
	 */
	public static void fadeOut(View view, int duration)
	{
		fade(view, 0f, duration);
	}

	/**
	 * From now on every fade of source is applied to follower too.
	 */
	public static void link(View source, View follower)
	{
		links.put(source, new WeakReference<>(follower));
	}

	/**
	 * Fades still running in the activity's views jump to their end state.
	 */
	public static void onActivityPaused(Activity activity)
	{
		// The keys are copied first because finish removes entries from running while the loop is
		// still going.
		List<View> views = new ArrayList<>(running.keySet());
		for (View view : views)
		{
			if (view.getContext() == activity)
			{
				// A cancelled animation does not run its end action, so finish is called here with
				// the recorded target.
				view.animate().cancel();
				finish(view, running.get(view));
			}
		}
	}

	private static void fade(final View view, final float alpha, int duration)
	{
		running.put(view, alpha);
		// Cancelling first drops the old fade's end action, so a fade-out cut short by a fade-in
		// does not hide the view later.
		view.animate().cancel();
		view.animate().alpha(alpha).setDuration(duration).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				finish(view, alpha);
			}
		});

		WeakReference<View> ref = links.get(view);
		View follower = ref != null ? ref.get() : null;
		// A view linked to itself is skipped. The follower fades in for any target above 0 and
		// fades out otherwise.
		if (follower != null && follower != view)
		{
			if (alpha > 0f)
			{
				fadeIn(follower, duration);
			}
			else
			{
				fadeOut(follower, duration);
			}
		}
	}

	private static void finish(View view, Float alpha)
	{
		running.remove(view);
		if (alpha == null)
		{
			return;
		}
		view.setAlpha(alpha);
		if (alpha == 0f)
		{
			view.setVisibility(View.GONE);
		}
	}
}
