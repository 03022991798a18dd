/*
 * Binds PrizeAndCreditLegend to the PopBubble legend path. The request handling, the shared
 * legendCode and the response type all come from the parent unchanged.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.GamesPrizesAndCreditsRequest;

public class PopBubblePrizeAndCreditLegend extends PrizeAndCreditLegend
{

	/**
	 * The endpoint path, which the parent's getEndpoint passes through unchanged.
	 */
	@Override
	protected String getGamePath()
	{
		return "/Services/MobileApp/Games/PopBubble/PrizeAndCreditLegend";
	}

	public PopBubblePrizeAndCreditLegend(Context ctx, ResponseListener listener, GamesPrizesAndCreditsRequest request)
	{
		super(ctx, listener, request);
	}

}
