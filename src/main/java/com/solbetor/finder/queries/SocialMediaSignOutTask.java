/*
 * Posts a SocialMediaSignoutRequest supplied by the caller to the social media sign-out endpoint
 * through BaseQuery. Unlike the empty-response tasks beside it, it expects a
 * SocialMediaSignOutResponse back.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SocialMediaSignoutRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.SocialMediaSignOutResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SocialMediaSignOutTask extends BaseQuery {
	private final SocialMediaSignoutRequest signOutRequest;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public SocialMediaSignOutTask(Context context, ResponseListener callback, SocialMediaSignoutRequest request) {
		super(context, callback);

		signOutRequest = request;
	}

	protected SocialMediaSignoutRequest buildRequest() {
		return signOutRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/SocialMedia/SignOut";
	}

	@Override
	protected int getOperationId() {
		return 3523475;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<SocialMediaSignOutResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}

}
