/*
 * A lazily created singleton. getInstance and startSession are synchronized, so session starts
 * from different threads are each counted once.
 */
package com.solbetor.finder.helpers;

/**
 * Counts the map sessions of this process and remembers when the last one started.
 */
public final class SessionTracker
{
	private static SessionTracker instance;

	private int sessionCount = 0;
	private long sessionStartMillis = 0;

	private SessionTracker()
	{
	}

	public static synchronized SessionTracker getInstance()
	{
		if (instance == null)
		{
			instance = new SessionTracker();
		}
		return instance;
	}

	public synchronized void startSession()
	{
		// Each start adds one and overwrites the start time. The count is not reset anywhere in
		// this class.
		sessionCount++;
		sessionStartMillis = System.currentTimeMillis();
	}
}
