package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.GamesPrizesAndCreditsRequest;

public class PopBubblePrizeAndCreditLegend extends PrizeAndCreditLegend
{

	/**
	 * Despite its name, this returns the endpoint path, which the parent's getEndpoint passes
	 * through unchanged.
	 */
	@Override
	protected String deliverWithDelay()
	{
		return "/Services/MobileApp/Games/PopBubble/PrizeAndCreditLegend";
	}

	public PopBubblePrizeAndCreditLegend(Context ctx, ResponseListener listener, GamesPrizesAndCreditsRequest request)
	{
		super(ctx, listener, request);
	}

}
