/*
 * Starts a VegasEffect game through the VegasEffect Init path and expects a
 * GamesSpinAndWinInitResponse. The request tells the server the legend and reel image widths in
 * pixels. Those widths are worked out from the screen and the display density each time the
 * request is built.
 */
package com.solbetor.finder.games;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesSpinAndWinInitRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesSpinAndWinInitResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.util.ScreenUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class VegasEffectInit extends BaseQuery
{

	public VegasEffectInit(Context ctx, ResponseListener listener)
	{
		super(ctx, listener);
	}

	protected GamesSpinAndWinInitRequest buildRequest()
	{
		GamesSpinAndWinInitRequest request = new GamesSpinAndWinInitRequest(context);
		// The legend width line casts the context, so building the request throws
		// ClassCastException unless the query was constructed with an Activity.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// the context is expected to be an Activity here
		request.setLegendImageWidth(ScreenUtils.getScreenWidth((Activity) context));
		// This converts 80 dp to pixels, and the int cast truncates the result. A density of 2.0
		// gives 160, 1.5 gives 120, and 1.33 gives 106.4, which becomes 106.
		request.setReelImageWidth((int) (80 /* dp */ * metrics.density));
		return request;
	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/VegasEffect/Init";
	}

	@Override
	protected int getOperationId()
	{
		return 7898;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesSpinAndWinInitResponse>()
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
