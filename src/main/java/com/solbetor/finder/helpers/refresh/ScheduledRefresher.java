/*
 * Coordinates two timed refresh tasks: one follows the device location and one reports queued menu
 * indexes. It registers with the default EventBus, so each menu item list event queues ids on the
 * cache task and restarts that task's timer. As the tasks' listener it collects the ids they
 * report without duplicates. Its pause and stop callbacks post the collected ids as one list event
 * and cancel both timers.
 */
package com.solbetor.finder.helpers.refresh;

import com.solbetor.finder.models.map.events.IntListHolder;
import com.solbetor.finder.models.map.events.MenuItemList;
import com.solbetor.finder.helpers.refresh.tasks.CacheRefreshTask;
import com.solbetor.finder.helpers.refresh.tasks.LocationRefreshTask;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.CollectionUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ScheduledRefresher implements RefreshListener
{
	private LocationRefreshTask locationTask;
	private CacheRefreshTask cacheTask;
	private List<Integer> pendingIds;

	public ScheduledRefresher(StandardActivity activity)
	{
		locationTask = new LocationRefreshTask(this);
		cacheTask = new CacheRefreshTask(this);
		pendingIds = new ArrayList<Integer>();

		EventBus.getDefault().register(this);
		locationTask.start();
		cacheTask.start();
	}

	/**
	 * EventBus calls this on a background thread, so the cache task's id list is changed off the
	 * main thread.
	 */
	public void onEventBackgroundThread(MenuItemList event)
	{
		cacheTask.queueIds(event.getMenuIndexes());
		cacheTask.restartTimer();
	}

	public void start()
	{
		locationTask.startTimer();
		cacheTask.startTimer();
	}

	public void stop()
	{
		locationTask.stopTimer();
		cacheTask.stopTimer();
	}

	public void resume()
	{
		locationTask.resumeTimer();
		cacheTask.resumeTimer();
	}

	private void cancelTasks()
	{
		locationTask.cancelTimer();
		cacheTask.cancelTimer();
	}

	@Override
	public void onPause()
	{
		flushPending();
		cancelTasks();
	}

	@Override
	public void onStop()
	{
		flushPending();
		cancelTasks();
	}

	@Override
	public void addPendingIds(List<Integer> ids)
	{
		// Duplicates are skipped. Adding [3, 5] and then [5, 7] leaves the pending list as [3, 5,
		// 7].
		for (Integer i : ids)
		{
			if (!pendingIds.contains(i))
			{

				pendingIds.add(i);
			}
		}
	}

	public void flushPending()
	{
		// With nothing pending, no event is posted and the timers are left running.
		if (pendingIds.size() > 0)
		{
			List<Integer> indexes = CollectionUtils.copy(pendingIds);

			EventBus.getDefault().post(new IntListHolder(indexes));

			cancelTasks();
		}

		pendingIds.clear();
	}
}
