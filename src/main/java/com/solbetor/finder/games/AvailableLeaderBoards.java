/*
 * Sends a GamesLeaderBoardRequest supplied by the caller to the Games AvailableLeaderBoards path
 * and expects a GamesLeaderBoardResponse. AltAvailableLeaderBoards overrides only getOperationId,
 * so changes here to the endpoint, request or response type reach both queries.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesLeaderBoardRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesLeaderBoardResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AvailableLeaderBoards extends BaseQuery
{
	private final GamesLeaderBoardRequest request;

	public AvailableLeaderBoards(Context ctx, ResponseListener listener, GamesLeaderBoardRequest request)
	{
		super(ctx, listener);
		this.request = request;

	}

	protected GamesLeaderBoardRequest buildRequest()
	{
		return request;
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/AvailableLeaderBoards";
	}

	@Override
	protected int getOperationId()
	{
		return 456234567;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesLeaderBoardResponse>()
		{
		}.getType();
	}

	@Override
	protected String getQueryName()
	{
		// This reads the runtime class, so a subclass such as AltAvailableLeaderBoards reports its
		// own simple name here, not AvailableLeaderBoards.
		return this.getClass().getSimpleName();
	}

	@Override
	protected BaseRequest createRequest()
	{
		return buildRequest();
	}
}
