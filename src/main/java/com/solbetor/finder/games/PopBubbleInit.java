/*
 * Starts a PopBubble game through the PopBubble Init path. Before the listener hears back, it
 * loads an image for each prize in the payload. deliver moves that work onto a new thread and then
 * hands the same response to BaseQuery.deliver through dispatch. This class itself does not switch
 * back to the calling thread.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.games.Prize;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesPopBubbleInitRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.GamesPopBubbleInitPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesPopBubbleInitResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.util.images.ImageCache;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PopBubbleInit extends BaseQuery
{

	private final GamesPopBubbleInitRequest request;

	public PopBubbleInit(Context ctx, ResponseListener listener, GamesPopBubbleInitRequest request)
	{

		
		
		super(ctx, listener);
		this.request = request;
	}

	protected GamesPopBubbleInitRequest buildRequest()
	{
		return request;

	}

	@Override
	public void deliver(final BaseResponse response)
	{
		// The cast assumes the delivered payload is a GamesPopBubbleInitPayload. If the payload is
		// null, it passes through and the image loop is skipped.
		final GamesPopBubbleInitPayload payload = (GamesPopBubbleInitPayload) response.getPayload();

		// prize images are loaded off the calling thread before the response is passed on
		(new Thread()
		{
			@Override
			public void run()
			{

				if (payload != null)
				{
					for (Prize prize : payload.getPrizes())
					{
						// The cache key joins a fixed prefix, the context's class name and the
						// slot, so each slot and context class gets its own entry. For example,
						// slot 2 under a context class named a.B gives vegas_prize_a.B2.
						prize.setPrizeImage(ImageCache.loadDrawable(prize.getPrizeImageUrl(), "vegas_prize_" + context.getClass().getName() + prize.getSlot(), context));
					}

				}

				dispatch(response);
			}
		}).start();
	}

	/**
	 * This helper is needed because inside the anonymous Thread, super means Thread, not
	 * BaseQuery. It is how run reaches the base deliver.
	 */
	private void dispatch(BaseResponse<? extends BasePayload> response)
	{
		super.deliver(response);
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/PopBubble/Init";
	}

	@Override
	protected int getOperationId()
	{
		return 93854239;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesPopBubbleInitResponse>()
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
