/*
 * Base for timed refresh jobs, each with its own single-thread scheduler. Owners call start once
 * and then steer the timer. startTimer and restartTimer replace the scheduled run, stopTimer and
 * resumeTimer only flip paused, and cancelTimer drops the schedule. Ids that a job finds go to the
 * listener through reportIds.
 */
package com.solbetor.finder.helpers.refresh.tasks;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.helpers.refresh.RefreshListener;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * A refresh job on a single timer thread of its own. Subclasses schedule their runnable into
 * future, check paused before doing any work, and report menu indexes to the listener.
 */
public abstract class ScheduledTask
{
	protected GBApplication application;
	protected RefreshListener listener;
	protected ScheduledExecutorService executor;
	protected ScheduledFuture<?> future;
	/**
	 * Volatile because the owner writes it while the timer thread reads it.
	 */
	protected volatile boolean paused;

	public ScheduledTask(RefreshListener listener)
	{
		this.listener = listener;
		this.application = GBApplication.getInstance();
		this.executor = Executors.newSingleThreadScheduledExecutor();
		this.paused = false;
	}

	/**
	 * Called once by the owner when it is created.
	 */
	public abstract void start();

	/**
	 * Puts the runnable on the timer and keeps its handle in future.
	 */
	public abstract void schedule();

	protected void reportIds(List<Integer> ids)
	{
		// Runs on the timer thread, so the listener is called off the main thread.
		listener.addPendingIds(ids);
	}

	/**
	 * Unpauses and schedules afresh; a timer already running is cancelled first, so there is
	 * never more than one.
	 */
	public void startTimer()
	{
		paused = false;
		restartTimer();
	}

	/**
	 * The timer keeps running, but runs do nothing until resumeTimer.
	 */
	public void stopTimer()
	{
		paused = true;
	}

	public void resumeTimer()
	{
		paused = false;
	}

	/**
	 * A run already in progress is allowed to finish.
	 */
	public void cancelTimer()
	{
		if (future != null)
		{
			future.cancel(false);
			// Clearing the handle makes a second cancel a no-op.
			future = null;
		}
	}

	public void restartTimer()
	{
		cancelTimer();
		// Cancelling before scheduling keeps the old run from firing alongside the new one.
		schedule();
	}
}
