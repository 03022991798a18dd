/*
 * Sends a GamesPopBubbleCardRequest supplied by the caller to the PopBubble Card path and expects
 * a GamesPopBubbleCardResponse, with the base query calling the overridden hooks.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesPopBubbleCardRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesPopBubbleCardResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PopBubbleCard extends BaseQuery
{
	/**
	 * The request is held as given, and createRequest returns this same object on every call.
	 * Changes the caller makes to it after construction therefore show up in later requests.
	 */
	private final GamesPopBubbleCardRequest request;

	public PopBubbleCard(Context ctx, ResponseListener listener, GamesPopBubbleCardRequest request)
	{
		
		
		super(ctx, listener);
		this.request = request;
	}

	protected GamesPopBubbleCardRequest buildRequest()
	{
		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/PopBubble/Card";
	}

	@Override
	protected int getOperationId()
	{
		return 115487;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesPopBubbleCardResponse>()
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
