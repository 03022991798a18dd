/*
 * Sends a GamesAgreeToTermsAndConditionsRequest supplied by the caller to the Games
 * AgreeToTermsAndConditions path and expects an EmptyResponse. The base query calls the overridden
 * hooks, and createRequest returns the very object passed to the constructor.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesAgreeToTermsAndConditionsRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class AgreeToTermsAndConditions extends BaseQuery
{
	private final GamesAgreeToTermsAndConditionsRequest request;
	/**
	 * This is public, static and not final, and getOperationId reads it each time it runs.
	 * Changing it from anywhere therefore alters the id that every instance of this query reports,
	 * including those already constructed.
	 */
	public static int termsCode = 348967234;

	public AgreeToTermsAndConditions(Context ctx, ResponseListener listener, GamesAgreeToTermsAndConditionsRequest request)
	{
		super(ctx, listener);
		this.request = request;
	}

	protected GamesAgreeToTermsAndConditionsRequest buildRequest()
	{
		return request;
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/AgreeToTermsAndConditions";
	}

	@Override
	protected int getOperationId()
	{
		return termsCode;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<EmptyResponse>()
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
