/*
 * Requests the user's game statistics from the Games UserStatistics path and expects a
 * GamesUserStatisticsResponse. The request carries the game types listed in the application
 * config. buildRequest runs on each createRequest call, so the list is read from the config at
 * that moment.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesUserStatisticsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesUserStatisticsResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class UserStatistics extends BaseQuery
{

	public UserStatistics(Context ctx, ResponseListener listener)
	{
		super(ctx, listener);
	}

	protected GamesUserStatisticsRequest buildRequest()
	{
		GBApplication app = GBApplication.getInstance();
		// The list goes to the setter exactly as the config returns it. No filtering and no empty
		// check happen here.
		List<Integer> types = app.getConfig().getAvailableGameTypes();
		GamesUserStatisticsRequest request = new GamesUserStatisticsRequest(context);
		request.setAvailableGameTypes(types);
		return request;
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/UserStatistics";
	}

	@Override
	protected int getOperationId()
	{
		return 4848777;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesUserStatisticsResponse>()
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
