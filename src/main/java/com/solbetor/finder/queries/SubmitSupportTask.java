/*
 * Sends a SupportRequest built by the caller and expects an EmptyResponse. Unlike the other
 * BaseQuery tasks, its address comes from the support_url string resource rather than from a fixed
 * service path.
 */
package com.solbetor.finder.queries;

import android.content.Context;

import com.MickeyMart.finder.R;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.SupportRequest;
import com.solbetor.finder.entities.queries.responses.wrappers.EmptyResponse;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class SubmitSupportTask extends BaseQuery {
	/**
	 * This field is public, static and mutable. getOperationId reads it on each call, so
	 * reassigning it changes the id for every instance.
	 */
	public static int requestCode = 123267;
	private final SupportRequest supportRequest;

	@Override
	protected BaseRequest createRequest() {
		return buildRequest();
	}

	public SubmitSupportTask(Context context, ResponseListener callback, SupportRequest supportRequest) {
		super(context, callback);
		this.supportRequest = supportRequest;
	}

	protected SupportRequest buildRequest() {
		return supportRequest;
	}

	/**
	 * Overridden together with getEndpoint, which returns a value taken from resources rather than
	 * a relative path.
	 */
	@Override
	protected String getBaseUrl() {
		return "";
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return ctx.getString(R.string.support_url);
	}

	@Override
	protected int getOperationId() {
		return requestCode;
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

	/**
	 * Always reports the request as complete, whatever the request holds.
	 */
	@Override
	public boolean isRequestIncomplete() {
		return false;
	}
}
