/*
 * Reuses everything from AvailableLeaderBoards (endpoint, request handling and response type) and
 * changes only the operation id that it reports to the base query.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.GamesLeaderBoardRequest;

public class AltAvailableLeaderBoards extends AvailableLeaderBoards
{

	public AltAvailableLeaderBoards(Context ctx, ResponseListener listener, GamesLeaderBoardRequest request)
	{
		super(ctx, listener, request);
	}

	@Override
	protected int getOperationId()
	{
		return 1888812;
	}

}
