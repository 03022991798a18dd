/*
 * Sends a GamesSpinAndWinSpinRequest supplied by the caller to the VegasEffect Spin path and
 * expects a GamesSpinAndWinSpinResponse, with the base query calling the overridden hooks.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesSpinAndWinSpinRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesSpinAndWinSpinResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class VegasEffectSpin extends BaseQuery
{
	/**
	 * The request is held as given, and createRequest returns this same object on every call.
	 * Changes the caller makes to it after construction are sent with later requests.
	 */
	private final GamesSpinAndWinSpinRequest request;

	public VegasEffectSpin(Context ctx, ResponseListener listener, GamesSpinAndWinSpinRequest request)
	{

		
		
		super(ctx, listener);
		this.request = request;
	}

	protected GamesSpinAndWinSpinRequest buildRequest()
	{
		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/VegasEffect/Spin";
	}

	@Override
	protected int getOperationId()
	{
		return 145889;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesSpinAndWinSpinResponse>()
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
