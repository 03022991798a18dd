/*
 * Wraps a GamesPrizeRequest built by the caller as a BaseQuery that goes to the Games ActivePrizes
 * path and expects a GamesPrizeAndCreditLegendResponse. The base query drives the call through the
 * overridden hooks. createRequest returns the stored request object itself, with nothing added.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesPrizeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesPrizeAndCreditLegendResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ActivePrizes extends BaseQuery
{
	private final GamesPrizeRequest request;
	/**
	 * This is public, static and not final, so any code can change it. getOperationId reads it on
	 * each call, so a change reaches every instance, including ones already built.
	 */
	public static int prizeCode = 1564160;

	public ActivePrizes(Context ctx, ResponseListener listener, GamesPrizeRequest request)
	{
		super(ctx, listener);
		this.request = request;
	}

	protected GamesPrizeRequest buildRequest()
	{
		return request;
	}

	@Override
	protected int getOperationId()
	{
		return prizeCode;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesPrizeAndCreditLegendResponse>()
		{
		}.getType();
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/ActivePrizes";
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
