/*
 * Queries the Games HomeScreen path with a GamesInitRequest built from the context alone and
 * expects a GamesInitResponse. The caller supplies only a context and a listener, and each
 * createRequest call makes a new request object.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesInitRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesInitResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class HomeScreen extends BaseQuery
{

	public HomeScreen(Context ctx, ResponseListener listener)
	{
		super(ctx, listener);
	}

	protected GamesInitRequest buildRequest()
	{

		// No field is set beyond what the GamesInitRequest constructor fills in from the context.
		GamesInitRequest request = new GamesInitRequest(context);

		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/HomeScreen";
	}

	@Override
	protected int getOperationId()
	{
		return 9569843;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesInitResponse>()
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
