/*
 * Polls the last known location on a fixed-rate timer, using the configured location period in
 * seconds as both the first delay and the interval. The first valid fix becomes the baseline. A
 * later valid fix is reported when the stored previous location is not valid or the device has
 * moved past the configured distance. Reporting makes the new fix the baseline, hands the listener
 * the Location menu index and calls its onStop.
 */
package com.solbetor.finder.helpers.refresh.tasks;

import android.content.Context;
import android.location.Location;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.models.MenuItem2;
import com.solbetor.finder.helpers.refresh.RefreshListener;
import com.solbetor.finder.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocationRefreshTask extends ScheduledTask
{
	private Preferences prefs;
	private Location previousLocation;
	private Location lastLocation;
	/**
	 * Stays false until the first valid fix, so that fix only seeds previousLocation and reports
	 * nothing.
	 */
	private boolean hasCapturedLocation;

	public LocationRefreshTask(RefreshListener listener)
	{
		super(listener);
		prefs = new Preferences(application);
		hasCapturedLocation = false;
	}

	@Override
	public void start()
	{
		schedule();
	}

	@Override
	public void schedule()
	{
		int locationPeriod = application.getConfig().getLocationRefreshPeriod();
		future = executor.scheduleAtFixedRate(refreshRunnable, locationPeriod, locationPeriod, TimeUnit.SECONDS);
	}

	final Runnable refreshRunnable = new Runnable() {
		// note that we're running this code in a non-UI thread so we
		// can't change UI stuff directly

		@Override
		public void run() {
			if (!paused)
			{
				lastLocation = fetchLocation();

				if (LocationUtils.isValidLocation(lastLocation))
				{
					// Trace: the first valid fix only sets the baseline. If the next fix is 600 m
					// away and the configured distance is 500, hasMovedFarEnough is true and the
					// fix is reported.
					if (!hasCapturedLocation)
					{
						setBaseline();
					}
					else if (!isLocationValid())
					{
						reportLocation();
					}
					else if (hasMovedFarEnough())
					{
						reportLocation();
					}
				}
			}
		}
	};

	private boolean isLocationValid()
	{
		return LocationUtils.isValidLocation(previousLocation);
	}

	private boolean hasMovedFarEnough()
	{
		// Location.distanceTo gives metres, so the configured distance is compared in metres.
		return previousLocation != null && previousLocation.distanceTo(lastLocation) > application.getConfig().getLocationRefreshDistance();
	}

	private void reportLocation()
	{
		// The new fix becomes the reference, so the next report needs a further move away from
		// here.
		previousLocation = lastLocation;

		reportIds(buildIdList());
		listener.onStop();
	}

	private void setBaseline()
	{
		previousLocation = lastLocation;
		hasCapturedLocation = true;
	}

	private Location fetchLocation()
	{
		return LocationUtils.getLastKnownLocation(application.getApiClient(), (Context) application);
	}

	private List<Integer> buildIdList()
	{
		List<Integer> idList = new ArrayList<Integer>();

		idList.add(MenuItem2.toIndex(MenuItem2.Kind.Location));

		return idList;
	}
}
