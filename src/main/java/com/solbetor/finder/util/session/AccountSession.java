/*
 * Static per-session state behind one class-wide lock: prompt counters, the rate-prompt flag, the
 * device id from init, the last MapStartEvent and names for views. Every method is synchronized on
 * the class, and clear returns everything to its starting value.
 */
package com.solbetor.finder.util.session;

import android.view.View;

import com.solbetor.finder.entities.queries.responses.wrappers.InitResponse;
import com.solbetor.finder.events.map.list.updates.MapStartEvent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the current user session has gone through: the prompts shown, the device it registered
 * as, the last screen event and the names given to views. Lives until clear, at the latest until
 * the process ends.
 */
public final class AccountSession
{
	private static int birthdatePrompts = 0;
	private static int notificationPrompts = 0;
	private static boolean ratePromptShown = false;
	private static String deviceId;
	private static MapStartEvent startEvent;
	/**
	 * Weak keys let a named view be collected, and its name goes with it.
	 */
	private static final Map<View, String> viewTags = new WeakHashMap<>();

	public static synchronized void clear()
	{
		birthdatePrompts = 0;
		notificationPrompts = 0;
		ratePromptShown = false;
		deviceId = null;
		startEvent = null;
		// Emptying this drops every view name given before clear.
		viewTags.clear();
	}

	public static synchronized void trackBirthdatePrompt()
	{
		// Counts rise by one per call and return to zero only through clear.
		birthdatePrompts++;
	}

	public static synchronized void trackNotificationPrompt()
	{
		notificationPrompts++;
	}

	/**
	 * False records that the prompt was due but not shown this time.
	 */
	public static synchronized void setPromptShown(boolean shown)
	{
		// Overwrites the flag; it does not accumulate across calls.
		ratePromptShown = shown;
	}

	/**
	 * Takes the device id from the init reply. A reply without payload keeps the previous id.
	 */
	public static synchronized void update(InitResponse response)
	{
		if (response != null && response.getPayload() != null)
		{
			// A payload whose device id is null still overwrites, leaving deviceId null.
			deviceId = response.getPayload().getDeviceId();
		}
	}

	/**
	 * The event that started the current screen; a later call replaces it.
	 */
	public static synchronized void setup(MapStartEvent event)
	{
		startEvent = event;
	}

	/**
	 * Names the view for this session without touching its own tag. Views are held weakly.
	 */
	public static synchronized void tagView(View view, String name)
	{
		viewTags.put(view, name);
	}
}
