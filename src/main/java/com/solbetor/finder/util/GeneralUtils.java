/*
 * Keeps the application object passed to init and counts live activities through lifecycle
 * callbacks. isTaskRetained and isOffline read that state, so both depend on init having run. Only
 * the create and destroy callbacks change the count; the others are empty because the interface
 * requires them. init must run only once, because each call registers another callback that adds
 * to the same count.
 */
package com.solbetor.finder.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class GeneralUtils
{
	private static Application application;

	// Activities created and not yet destroyed, across all tasks of the app
	private static int liveActivities = 0;

	/**
	 * Keeps the application for the connectivity check and starts counting its live activities.
	 */
	public static void init(Application app)
	{
		application = app;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
				// This is paired with the decrement in onActivityDestroyed, so a screen stops
				// counting once it is destroyed.
				liveActivities++;
			}

			@Override
			public void onActivityStarted(Activity activity)
			{
			}

			@Override
			public void onActivityResumed(Activity activity)
			{
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
			}

			@Override
			public void onActivityStopped(Activity activity)
			{
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{
			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{
				liveActivities--;
			}
		});
	}

	/**
	 * True while another screen besides the calling one is still alive, so starting a screen can
	 * keep the task as it is instead of clearing it.
	 */
	public static boolean isTaskRetained()
	{
		// The calling screen counts itself, so the threshold is above one: two live screens give
		// true and a single screen gives false.
		return liveActivities > 1;
	}

	/**
	 * Uses the application given to init. Before init nothing is known, and the app counts as
	 * online.
	 */
	public static boolean isOffline()
	{
		return application != null && !NetworkUtils.isNetworkAvailable(application);
	}
}
