/*
 * Reports a chosen Mode to the server by posting a fresh ModeRequest to the update-mode handler
 * and expecting an EmptyResponse.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.ModeRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.solbetor.finder.entities.unsorted.Mode;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UpdateModeTask extends BaseQuery {
	private final Mode mode;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public UpdateModeTask(Context context, ResponseListener callback, Mode mode) {
		super(context, callback);
		this.mode = mode;
	}

	/**
	 * Unlike the other tasks here, the request is built at call time. Each call creates a new
	 * ModeRequest and copies only getModeId(), so no other Mode field is sent. A null mode fails
	 * here with a NullPointerException rather than in the constructor.
	 */
	protected ModeRequest buildRequest() {
		ModeRequest request = new ModeRequest();
		request.setModeId(mode.getModeId());
		return request;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/SDServices/MobileAppUpdateMode.ashx";
	}

	@Override
	protected int getOperationId() {
		return 34623;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<EmptyResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}
}
