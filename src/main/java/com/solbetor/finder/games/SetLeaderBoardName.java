/*
 * Posts a GamesSetLeaderBoardNameRequest supplied by the caller to the Games SetLeaderBoardName
 * path and expects an EmptyResponse, the same response type that AgreeToTermsAndConditions uses.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesSetLeaderBoardNameRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SetLeaderBoardName extends BaseQuery
{
	/**
	 * The request is held as given, and createRequest returns this same object each time. Edits
	 * the caller makes after construction are therefore sent with later requests.
	 */
	private final GamesSetLeaderBoardNameRequest request;

	public SetLeaderBoardName(Context ctx, ResponseListener listener, GamesSetLeaderBoardNameRequest request)
	{

		
		
		super(ctx, listener);
		this.request = request;
	}

	protected GamesSetLeaderBoardNameRequest buildRequest()
	{
		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/SetLeaderBoardName";
	}

	@Override
	protected int getOperationId()
	{
		return 38465;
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
