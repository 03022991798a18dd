/*
 * Sends a login to the Games Authenticate path and builds the request itself instead of taking one
 * from the caller. createRequest calls buildRequest, so the login name, both passwords and the
 * login type are read fresh each time the base query asks for a request.
 */
package com.solbetor.finder.games;

import android.content.Context;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.GamesAuthenticateRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.GamesAuthenticateResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.Preferences;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class Authenticate extends BaseQuery
{

	public Authenticate(Context ctx, ResponseListener listener)
	{
		super(ctx, listener);
	}

	protected GamesAuthenticateRequest buildRequest()
	{

		GBApplication app = GBApplication.getInstance();
		Preferences prefs = new Preferences(context);

		GamesAuthenticateRequest request = new GamesAuthenticateRequest(context);

		// The name and first password come from CredentialStore, the second password from
		// Preferences, and the login type from the application config. All four sources must be
		// ready before this query runs.
		request.setLoginName(CredentialStore.getLoginName(context, ""));
		request.setLoginPassword(CredentialStore.getLoginPassword(context, ""));
		request.setLoginPassword2(prefs.getLoginPassword2());
		request.setLoginType(app.getConfig().getLoginType());

		return request;

	}

	@Override
	protected String getEndpoint(Context ctx)
	{
		return "/Services/MobileApp/Games/Authenticate";
	}

	@Override
	protected int getOperationId()
	{
		return 789000;
	}

	@Override
	protected Type getResponseType()
	{
		return new TypeToken<GamesAuthenticateResponse>()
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
