/*
 * Fetches one game from the Games HomeScreenGame path, keyed by the schedule id given at
 * construction, and expects a GameByIdResponse. Each createRequest call builds a new request from
 * that id.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GameByScheduleIdRequest;
import com.solbetor.finder.entities.queries.requests.GamesInitRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GameByIdResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class HomeScreenGame extends BaseQuery
{
	
	/**
	 * This is set once in the constructor and read on each buildRequest call. No range check is
	 * made, so any int, including zero or a negative one, goes into the request.
	 */
	private int scheduleId;
	public HomeScreenGame(int id, Context ctx, ResponseListener listener)
	{
		super(ctx, listener);
		scheduleId = id;
	}

	/**
	 * The declared return type is GamesInitRequest, but the method builds a
	 * GameByScheduleIdRequest. This compiles only because that class is a subtype of
	 * GamesInitRequest.
	 */
	protected GamesInitRequest buildRequest()
	{

		GameByScheduleIdRequest request = new GameByScheduleIdRequest(scheduleId, context);
		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/HomeScreenGame";
	}

	@Override
	protected int getOperationId()
	{
		return 9563543;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GameByIdResponse>()
		{
		}.getType();
	}

	@Override
	protected String getQueryName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	protected BaseRequest createRequest()
	{
		return buildRequest();
	}

}
