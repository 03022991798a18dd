/*
 * Requests the app's configured strings from the Configurations/Strings endpoint. It sends a
 * request built by the caller and parses the reply as a RetrieveStringsResponse, whose payload
 * type RetrieveStringsPayload is fixed by BaseQuery's generic parameters.
 */
package com.solbetor.finder.queries.configurations;

import android.content.Context;

import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.payloads.RetrieveStringsPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.RetrieveStringsResponse;
import com.solbetor.finder.queries.BaseQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class RetrieveStringsTask extends BaseQuery<RetrieveStringsPayload, BaseRequest> {

	private final BaseRequest baseRequest;
	private int version = 2;

	public RetrieveStringsTask(Context context, ResponseListener listener, BaseRequest baseRequest) {
		super(context, listener);
		this.baseRequest = baseRequest;
	}

	@Override
	protected BaseRequest createRequest() {
		// Returns the constructor's request object itself rather than building one, so the caller
		// decides every field that is sent.
		return baseRequest;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Configurations/Strings";
	}

	@Override
	protected int getOperationId() {
		return 126721;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<RetrieveStringsResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}

}
