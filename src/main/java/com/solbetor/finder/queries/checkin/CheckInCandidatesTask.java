/*
 * Asks the store check-in candidates endpoint for a list of stations. It needs no input, so it
 * sends a bare BaseRequest, and it is typed with StationListPayload so that the reply is parsed as
 * BaseResponse<StationListPayload>.
 */
package com.solbetor.finder.queries.checkin;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class CheckInCandidatesTask extends BaseQuery<StationListPayload, BaseRequest> {

	public CheckInCandidatesTask(Context context, ResponseListener listener) {
		super(context, listener);
	}

	@Override
	protected BaseRequest createRequest() {
		return new BaseRequest();
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Stores/CheckInCandidates";
	}

	@Override
	protected int getOperationId() {
		return 89889789;
	}

	@Override
	protected Type getResponseType() {
		// The anonymous TypeToken keeps the StationListPayload type argument, which a plain class
		// literal would lose to erasure, so Gson can build the nested payload type.
		return new TypeToken<BaseResponse<StationListPayload>>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}

}
