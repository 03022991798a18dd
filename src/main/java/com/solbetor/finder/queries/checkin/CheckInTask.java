/*
 * Performs a store check-in: a CheckInRequest built by the caller is posted to the CheckIn
 * endpoint with operation id 3466734, and the reply is parsed as a CheckInResponse.
 */
package com.solbetor.finder.queries.checkin;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.CheckInRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.CheckInResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Extends the raw BaseQuery, unlike CheckInCandidatesTask, so the compiler does not check the
 * payload and request types here.
 */
public class CheckInTask extends BaseQuery {
	private final CheckInRequest checkInRequest;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public CheckInTask(Context context, ResponseListener callback, CheckInRequest checkInRequest) {
		super(context, callback);
		this.checkInRequest = checkInRequest;
	}

	/**
	 * Returns the stored request as is; this class fills in no fields.
	 */
	protected CheckInRequest buildRequest() {
		return checkInRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Stores/CheckIn";
	}

	@Override
	protected int getOperationId() {
		return 3466734;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<CheckInResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}

}
