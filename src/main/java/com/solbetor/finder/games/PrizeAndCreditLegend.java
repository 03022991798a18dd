/*
 * Serves as the base for prize-and-credit legend queries that differ only by path. It holds the
 * caller's request, reports the shared legendCode and expects a GamesPrizeAndCreditLegendResponse.
 * Each concrete subclass supplies its path through getGamePath, and getEndpoint ignores its
 * Context argument.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesPrizesAndCreditsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesPrizeAndCreditLegendResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class PrizeAndCreditLegend extends BaseQuery
{
	private final GamesPrizesAndCreditsRequest request;
	/**
	 * This is public, static and not final. Every legend subclass reads it through getOperationId
	 * at call time, so changing it moves all legend queries at once.
	 */
	public static int legendCode = 46861011;

	public PrizeAndCreditLegend(Context ctx, ResponseListener listener, GamesPrizesAndCreditsRequest request)
	{

		
		
		super(ctx, listener);
		this.request = request;
	}

	protected GamesPrizesAndCreditsRequest buildRequest()
	{
		return request;

	}

	@Override
	protected int getOperationId()
	{
		return legendCode;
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
		// The path comes from the subclass's getGamePath.
		return getGamePath();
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

	protected abstract String getGamePath();

}
