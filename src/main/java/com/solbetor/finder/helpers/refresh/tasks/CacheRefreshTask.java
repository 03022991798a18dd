/*
 * Holds menu indexes queued from outside. Each schedule call reports them to the listener, clears
 * them and arms a one-shot timer for the configured cache period in seconds. When that timer fires
 * while not paused, it calls the listener's onPause.
 */
package com.solbetor.finder.helpers.refresh.tasks;

import com.solbetor.finder.helpers.refresh.RefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CacheRefreshTask extends ScheduledTask
{

	List<Integer> queuedIds;

	public CacheRefreshTask(RefreshListener listener)
	{
		super(listener);
		queuedIds = new ArrayList<Integer>();
	}

	/**
	 * Does nothing, so the start call made from ScheduledRefresher's constructor schedules no
	 * cache timer.
	 */
	@Override
	public void start()
	{
	}

	@Override
	public void schedule()
	{
		int cachePeriod = application.getConfig().getCacheRefreshPeriod();

		future = executor.schedule(refreshRunnable, cachePeriod, TimeUnit.SECONDS);

		reportIds(queuedIds);

		queuedIds.clear();
	}

	final Runnable refreshRunnable = new Runnable() {
		// note that we're running this code in a non-UI thread so we
		// can't change UI stuff directly

		@Override
		public void run()
		{
			if (!paused)
			{
				listener.onPause();
			}
		}
	};

	public void queueIds(List<Integer> indexesToRefresh)
	{
		queuedIds.addAll(indexesToRefresh);
	}
}
