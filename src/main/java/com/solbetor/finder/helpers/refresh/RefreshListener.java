/*
 * A callback interface with pause and stop notifications and one call that passes on lists of ids.
 */
package com.solbetor.finder.helpers.refresh;

import java.util.List;

/**
 * Receives what the refresh tasks find. The tasks call it from their timer thread.
 */
public interface RefreshListener
{
	void onPause();

	void onStop();

	void addPendingIds(List<Integer> ids);
}
